/*
 * Scans for a Bluetooth LE device advertising one fixed name, connects to it over GATT, and
 * switches on notifications from one characteristic. Its data is shown as text. The scan button
 * runs startScanning; a result from leScanCallback stores myDevice and shows the connect button.
 * connectToDeviceSelected opens a client whose callbacks in btleGattCallback discover the service,
 * enable notifications and display incoming values. The on/off toggle and brightness slider change
 * mRed and bright, tint lightView through changeLight, and, only while bt_connected is true, send
 * a REFRESH message to myHandler. That handler calls SetColor2Device, which builds four bytes and
 * passes them to writeCharacteristic. The visibility of the three buttons follows the stage of
 * this sequence.
 */
package com.example.remotelamp;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
    /* 主界面变量 */
    TextView   infoTextView, indexTextView, copyRightView, bottomTextView;              // 信息、指数和版权显示
    ImageView  bubberView, lightView, btView;                                        // 泡泡、灯光与蓝牙状态
    SeekBar    seekBar;    // 亮度调节
    Button     startToScan, connectToDevice, disconnectDevice;                                // 按钮
    ToggleButton toggle_onoff;
    /**
     * mydata holds the last notification decoded as text; numdata holds the four characters of it
     * that are displayed.
     */
    String mydata, numdata;
    public static final int REFRESH = 1;
    int light_onoff = 1;
    /**
     * Only mRed is changed by the controls. White, green and blue stay 0, and mBrightness stays
     * 100, so SetColor2Device sends those three channels as 0 and leaves red unscaled.
     */
    int mWhite = 0;
    int mRed = 0;
    int mGreen = 0;
    int mBlue = 0;
    int mBrightness = 100;
    /**
     * Offset added to the red, green and blue values of every pixel of lightView; the toggle and
     * the slider keep it between -50 and 50.
     */
    int bright = 100;

    /* Scaning code */
    private static final long SCAN_PERIOD = 8000;
    /**
     * Both request codes are 1, but they reach different callbacks, enable-Bluetooth results and
     * permission results, so they do not collide.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    BluetoothManager btManager;
    BluetoothAdapter btAdapter;
    BluetoothLeScanner btScanner;
    BluetoothDevice myDevice;
    /**
     * Set true by any scan result and reset at the start of each scan; the scan timeout reads it
     * to decide whether to report that nothing was found.
     */
    boolean scan_goto_CB = false;

    /* Connect code */
    BluetoothGatt bluetoothGatt;
    /**
     * Gates the writes triggered by the toggle and slider. It is set true on connection and again
     * after service discovery, and false on disconnect, on an unknown state or when the service is
     * missing.
     */
    boolean bt_connected = false;
    BluetoothGattCharacteristic notifyCharacteristic;

    /* 服务、特征值与描述符UUID */
    public static String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * The same characteristic is used both for writing colour bytes and for receiving
     * notifications.
     */
    public static String UUID_CHAR10 = "0000fffa-0000-1000-8000-00805f9b34fb";
    /**
     * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it asks
     * the device to start sending notifications.
     */
    public static String DESC = "00002902-0000-1000-8000-00805f9b34fb";

    /* 蓝牙扫描的配置参数 */
    ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    /**
     * Only advertisements carrying exactly this device name reach leScanCallback.
     */
    ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName("AmoRgbLight").build();

    /* 主界面函数 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 信息显示
        infoTextView = findViewById(R.id.InfoTextView);
        infoTextView.setText("设备就绪");         /*初始显示*/
        indexTextView = findViewById(R.id.Nindex);
        indexTextView.setText(""); //初始化指数显示
        copyRightView = findViewById(R.id.Copyright);
        copyRightView.setText("©LampStudio,2020.02");
        bottomTextView = findViewById(R.id.BottomTextView);
        //泡泡添加
        bubberView = findViewById(R.id.bubber);
        lightView = findViewById(R.id.light);
        btView = findViewById(R.id.bt);
        // The Bluetooth icon is shown only after service discovery finds UUID_SERVICE.
        btView.setVisibility(View.INVISIBLE); // 蓝牙连接与否
        // 搜索蓝牙按钮
        startToScan = findViewById(R.id.StartScanButton);
        // The UI starts in the scanning stage: only the scan button is visible until a device is
        // found.
        startToScan.setVisibility(View.VISIBLE);
        startToScan.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startScanning();
                    }
                });
        // 连接蓝牙按钮
        connectToDevice = findViewById(R.id.ConnectButton);
        connectToDevice.setVisibility(View.INVISIBLE);
        connectToDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 connectToDeviceSelected();
            }
        });
        // 断开蓝牙按钮
        disconnectDevice = findViewById(R.id.DisconnectButton);
        disconnectDevice.setVisibility(View.INVISIBLE);
        disconnectDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnectDeviceSelected();
            }
        });

        // ON/OFF 开关
        toggle_onoff = findViewById(R.id.togglebutton_onoff);
        toggle_onoff.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            // 选择的监听方法
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked sets red to full and the image offset to +50; unchecked sets both to
                // their minimum. These match the slider's ends, 255 and 0.
                if (isChecked) {
                    // 点击状态为开
                    light_onoff = 1;
                    mRed = 255;
                    bright = 50;
                    indexTextView.setText("亮度：100%");
                } else {
                    // 点击状态为关
                    light_onoff = 0;
                    mRed = 0;
                    bright = -50;
                    indexTextView.setText("亮度：0%");
                }
                changeLight(lightView,bright);
                // The image tint changes even without a connection; only the device write depends
                // on bt_connected.
                if(bt_connected)
                    UpdateAllParameter();
            }
        });
        // 亮度调节进度条
        seekBar = findViewById(R.id.Seekbar_white);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer mapping for progress 0 to 255: progress 128 gives 12800/255 = 50, shown
                // as 50%, and then bright = 0 leaves the image untinted. Progress 255 gives 100%
                // and bright 50.
                int light_rate = progress*100/255;
                indexTextView.setText("亮度："+light_rate+"%");
                // The byte cast makes values above 127 negative, so 200 is stored as -56.
                // SetColor2Device masks with 0xFF, which restores 200 before use.
                mRed = (byte) progress;
                bright = light_rate-50;
                changeLight(lightView,bright);
                if(bt_connected)  UpdateAllParameter();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Shown while the finger is down, until the next onProgressChanged replaces it.
                indexTextView.setText("请移动 ");        // 开始
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        /* 搜索蓝牙 */
        btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        btScanner = btAdapter.getBluetoothLeScanner();

        /* 检查并开启蓝牙 */
        if (btAdapter != null && !btAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        /* 未获定位权限时提示并申请 */
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("需要您允许定位功能");
            builder.setMessage("请允许定位功能，以便发现主机");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                }
            });
            builder.show();
        }
    }

    /* character写入数据 */
    public boolean writeCharacteristic(final byte[] value) {
        // Called from SetColor2Device on the main thread. Each failure path shows its reason and
        // returns false; runOnUiThread runs the text change at once when already on the main
        // thread.
        if (bluetoothGatt == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoTextView.setText("发送:连接错误");
                }
            });
            return false;
        }
        // The service and characteristic are looked up on every call. Before discovery has
        // finished, getService returns null, so writes sent right after connecting stop here.
        BluetoothGattService mybleGattService = bluetoothGatt.getService(UUID.fromString(UUID_SERVICE));
        if (mybleGattService == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoTextView.setText("发送:没有发现服务");
                }
            });
            return false;
        }
        BluetoothGattCharacteristic mycharacteristic = mybleGattService.getCharacteristic(UUID.fromString(UUID_CHAR10));
        if (mycharacteristic == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoTextView.setText("发送:没有发现Char");
                }
            });
            return false;
        }
        // The return value only says whether the write was queued, not whether the device received
        // it.
        mycharacteristic.setValue(value);
        return bluetoothGatt.writeCharacteristic(mycharacteristic);
    }

    /* 定位权限请求结果 */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // The granted branch only logs. The refused branch, which also takes a cancelled
                // request with no results, explains that scanning will find nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("需要允许定位权限");
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("功能限制");
                    builder.setMessage("由于未被授予位置访问权限，此应用程序将无法发现主机");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                return;
            }
        }
    }

    /* 搜索设备模块 */
    public void startScanning() {
        // The scanner is null while Bluetooth is off, so it is fetched again for each scan, and a
        // scan without one finds nothing. Each scan starts with no device found.
        btScanner = btAdapter.getBluetoothLeScanner();
        scan_goto_CB = false;
        // Resets the buttons to the scanning stage in case a previous scan had shown the connect
        // button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                infoTextView.setText("开始扫描...");      // 开始
                startToScan.setVisibility(View.VISIBLE);
                connectToDevice.setVisibility(View.INVISIBLE);
                disconnectDevice.setVisibility(View.INVISIBLE);
            }
        });
        // 扫描函数
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (btScanner != null) btScanner.startScan(Collections.singletonList(scanFilter),scanSettings, leScanCallback);
            }
        });
        // 扫描超时指令
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                    stopScanning();
                    // When a device was found, the timeout stops the scan silently and the connect
                    // button stays visible.
                    if(!scan_goto_CB)
                    {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoTextView.setText("扫描超时，请重新扫描");
                            startToScan.setVisibility(View.VISIBLE);
                            connectToDevice.setVisibility(View.INVISIBLE);
                            disconnectDevice.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        }, SCAN_PERIOD);
    }

    // 停止扫描
    public void stopScanning() {
        // stopScan must receive the same callback object given to startScan, or the running scan
        // is not matched.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (btScanner != null) btScanner.stopScan(leScanCallback);
            }
        });
    }
    //处理器设置
    private Handler mHandler = new Handler();
    //数据更新handler
    private Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The message carries no data. The handler reads the current colour fields when it
            // runs, so queued messages all send the latest values.
            if(msg.what==REFRESH){
                SetColor2Device(mWhite, mRed, mGreen, mBlue, mBrightness);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Each matching advertisement during the scan calls onScanResult again, so myDevice ends up as
     * the most recent result.
     */
    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            myDevice = result.getDevice();
            scan_goto_CB = true;
            // The device is checked for null, but scan_goto_CB was already set, so the timeout
            // will not show its own message in either case.
            if (myDevice != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoTextView.setText("发现主机，请点击连接→");
                        startToScan.setVisibility(View.INVISIBLE);
                        connectToDevice.setVisibility(View.VISIBLE);
                        disconnectDevice.setVisibility(View.INVISIBLE);
                        }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        infoTextView.setText("未发现主机，请重新扫描");
                        startToScan.setVisibility(View.VISIBLE);
                        connectToDevice.setVisibility(View.INVISIBLE);
                        disconnectDevice.setVisibility(View.INVISIBLE);
                      }
                });
            }
        }
    };

    /* 连接蓝牙模块 */
    public void connectToDeviceSelected() {
        // myDevice is set only by a scan result, and the connect button is only shown after one.
        // autoConnect false makes a direct, one-off connection attempt. A previous client, left
        // open when its link dropped, is closed first.
        if (bluetoothGatt != null) bluetoothGatt.close();
        bluetoothGatt = myDevice.connectGatt(this, false, btleGattCallback);
        // The disconnect button is shown at once, so a pending connection attempt can also be
        // cancelled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                infoTextView.setText("正在连接主机...");      // 开始
                startToScan.setVisibility(View.INVISIBLE);
                connectToDevice.setVisibility(View.INVISIBLE);
                disconnectDevice.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * GATT callbacks arrive on a Binder thread, so every UI change and every bt_connected change
     * inside the runnables goes through runOnUiThread.
     */
    private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            System.out.println(newState);
            // The default branch also catches the transitional connecting and disconnecting states.
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoTextView.setText("连接已断开");        // 断开
                            startToScan.setVisibility(View.VISIBLE);
                            connectToDevice.setVisibility(View.INVISIBLE);
                            disconnectDevice.setVisibility(View.INVISIBLE);
                            bt_connected = false;
                            btView.setVisibility(View.INVISIBLE);
                        }
                    });
                    break;
                // bt_connected becomes true here, before discovery, so slider writes can begin
                // early and fail in writeCharacteristic until onServicesDiscovered has run.
                case BluetoothProfile.STATE_CONNECTED:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoTextView.setText("已连接上");        // 已连接
                            startToScan.setVisibility(View.INVISIBLE);
                            connectToDevice.setVisibility(View.INVISIBLE);
                            disconnectDevice.setVisibility(View.VISIBLE);
                            bt_connected = true;
                        }
                    });
                    // discover services and read its value
                    bluetoothGatt.discoverServices();
                    break;
                default:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoTextView.setText("遇到未知错误,请重启");        // 错误
                            bt_connected = false;
                            btView.setVisibility(View.INVISIBLE);
                        }
                    });
                    break;
            }

        }
        @Override
        // New services discovered，返回状态 在此用来创建服务等
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery status leaves the UI and bt_connected unchanged.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                BluetoothGattService bleGattService = gatt.getService(UUID.fromString(UUID_SERVICE));
                if (bleGattService != null)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoTextView.setText("成功连接，可远程控制电灯了");  // 服务
                            bt_connected =  true;
                            btView.setVisibility(View.VISIBLE);
                        }
                    });
                    // Notifications need two steps: setCharacteristicNotification routes incoming
                    // values to this callback locally, and the descriptor write tells the device
                    // to send them.
                    notifyCharacteristic = bleGattService.getCharacteristic(UUID.fromString(UUID_CHAR10));
                    bluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true);
                    BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString(DESC));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            infoTextView.setText("未发现相关UUID服务");        // 错误
                            bt_connected = false;
                            btView.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // 接收到外部数据
            mydata = characteristic.getStringValue(0);
            // Takes characters 10 to 13. A value shorter than 14 characters throws
            // StringIndexOutOfBoundsException here, on the Binder thread, before the UI is
            // updated.
            numdata=  mydata.substring(10,14);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    infoTextView.setText("正在读取数据...");       //  获取数据并显示
                    bottomTextView.setText("数据值为: " + numdata+ "℃"); //  接收数据并显示
                    startToScan.setVisibility(View.INVISIBLE);
                    connectToDevice.setVisibility(View.INVISIBLE);
                    disconnectDevice.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        // Releases the GATT client so the connection does not outlive the activity; the scanner is
        // not touched here.
        if (bluetoothGatt != null) bluetoothGatt.close();
        super.onDestroy();
    }

    //断开蓝牙连接
    public void  disconnectDeviceSelected() {
        // close() releases the client and unregisters the callback, so no disconnect callback can
        // be relied on. The UI is therefore reset here directly, and bluetoothGatt must not be
        // used again until a new connectGatt, but for a repeated close(), which does nothing.
        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        // bt_connected is cleared directly because close() stops any later callback from clearing
        // it.
        bt_connected = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                infoTextView.setText("已断开主机");        // 断开
                startToScan.setVisibility(View.VISIBLE);
                connectToDevice.setVisibility(View.INVISIBLE);
                disconnectDevice.setVisibility(View.INVISIBLE);
                btView.setVisibility(View.INVISIBLE);
            }
        });
    }

    //主动传递灯光参数
    private void UpdateAllParameter(){
        // Posting instead of calling directly defers the write to myHandler. Rapid slider moves
        // queue several messages, and each one writes the values current when it is handled.
        Message msg = new Message();
        msg.what = REFRESH;
        myHandler.sendMessage(msg);
        }

    //灯光控制 单独
    private void SetColor2Device(int white, int red, int green, int blue, int brightness) {
        // Each channel is reduced to 0 to 255, scaled by brightness percent, and masked again. For
        // red stored as -56: -56 & 0xFF = 200, 200 * 100 / 100 = 200, and the mask keeps 200. With
        // brightness 50 it would be 100; above 100 the final mask keeps only the low 8 bits, so
        // 200 * 150 / 100 = 300 becomes 44.
        white = white & 0xFF;
        white = white * brightness / 100;
        white = white & 0xFF;
        red = red & 0xFF;
        red = red * brightness / 100;
        red = red & 0xFF;
        green = green & 0xFF;
        green = green * brightness / 100;
        green = green & 0xFF;
        blue = blue & 0xFF;
        blue = blue * brightness / 100;
        blue = blue & 0xFF;
        // The device receives the bytes in the order white, red, green, blue.
        byte[] data = new byte[]{(byte) white, (byte) red, (byte) green, (byte) blue};
        writeCharacteristic(data);
    }

    //图像变亮
    private void changeLight(ImageView imageView, int brightness) {

        // Adds brightness to each pixel's red, green and blue on the 0 to 255 scale and leaves
        // alpha unchanged. For example, +50 turns a red of 100 into 150, with results clamped at
        // 255, and -50 darkens the image.
        ColorMatrix colorMatrix = new ColorMatrix(
                new float[] {
                        1, 0, 0, 0, brightness,
                        0, 1, 0, 0, brightness,
                        0, 0, 1, 0, brightness,
                        0, 0, 0, 1, 0 });

        imageView.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

    }
 }
