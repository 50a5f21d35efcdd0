/*
 * Drives MainActivity through Robolectric, with Bluetooth provided by Robolectric's shadows and a
 * Lamp that advertises itself, accepts a connection and records what the app writes to it. Each
 * test calls open() first, because every helper reads the shared activity field that open() sets.
 * The usual path is lampFound (advertise, scan, settle), then connected (connect click and looper
 * idle), then actions whose effect shows in the labels and in lamp.received(). Work the activity
 * posts to the main looper only runs when a helper idles that looper, so assertions made before
 * idling see the intermediate state.
 */
package com.example.remotelamp;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lamp.Lamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Null until open() runs, and reassigned on each call, so each test works on its own freshly
     * created activity.
     */
    private MainActivity activity;

    /**
     * setup() runs the activity through create, start and resume, so its startup requests and
     * dialogs already exist when this returns.
     */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the scanner calls that MainActivity runs through AsyncTask, then runs what they posted. */
    private void settle() throws InterruptedException {
        // AsyncTask.execute uses the serial executor, so this countdown only runs after every task
        // queued before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The scanner results come back as main-looper posts, which only run once the looper is
        // idled here.
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        // performClick runs the listener at once, and idling afterwards also delivers anything it
        // posted, such as the lamp's connection notice.
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private BluetoothLeScanner scanner() {
        return activity.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
    }

    /**
     * Needs open() first; the lamp must advertise before the scan starts so the shadow scanner has
     * a result to report.
     */
    private Lamp lampFound(boolean hasService) throws InterruptedException {
        Lamp lamp = new Lamp(hasService);
        lamp.advertise(activity);
        click(R.id.StartScanButton);
        settle();
        return lamp;
    }

    /**
     * Relies on click's idle to deliver the connection that Lamp.accept posts to the main looper.
     */
    private Lamp connected(boolean hasService) throws InterruptedException {
        Lamp lamp = lampFound(hasService);
        click(R.id.ConnectButton);
        return lamp;
    }

    /** The offset that the colour filter adds to the preview image's red channel. */
    private float previewOffset() {
        // A ColorMatrix is a 4x5 row-major array, so index 4 is the translate term added to the
        // red channel.
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) ((ImageView) activity.findViewById(R.id.light)).getColorFilter()).getColorMatrix(matrix);
        return matrix.getArray()[4];
    }

    /** Touches the bar's thumb where it stands, then drags it to the given progress and lets go. */
    private void drag(int progress) {
        SeekBar bar = activity.findViewById(R.id.Seekbar_white);
        // The thumb's travel is the width inside the padding, mapped linearly onto 0 to 255. For
        // example, with 510 pixels of travel, progress 100 sits 200 pixels past the left padding.
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float y = bar.getHeight() / 2f;
        float from = bar.getPaddingLeft() + width * bar.getProgress() / 255f;
        float to = bar.getPaddingLeft() + width * progress / 255f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        // Checks the label right after touch down and before the move, so a fault in the down
        // handling is reported here.
        assertEquals("请移动 ", text(R.id.Nindex));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, y, 0));
        // Events carry times 0, 10 and 20 ms so that the move and the release come after the
        // press.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void opensAndAsksForBluetoothAndLocation() {
        open();
        assertEquals("设备就绪", text(R.id.InfoTextView));
        assertEquals("", text(R.id.Nindex));
        assertEquals("©LampStudio,2020.02", text(R.id.Copyright));
        assertTrue(shown(R.id.StartScanButton));
        assertFalse(shown(R.id.ConnectButton));
        assertFalse(shown(R.id.DisconnectButton));
        assertFalse(shown(R.id.bt));
        // A fresh Robolectric adapter is off and no permission is granted, so opening must start
        // the enable request and show the location dialog.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要您允许定位功能", shadowOf(dialog).getTitle());
        // The permission request is only checked after the dialog is dismissed and the looper
        // idled.
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void opensWithoutAskingWhenBluetoothIsOnAndLocationAllowed() {
        // With Bluetooth on and the permission granted before open(), neither the enable request
        // nor the dialog may appear.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(ACCESS_COARSE_LOCATION);
        open();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusedLocationExplainsThatNothingWillBeFound() {
        open();
        AlertDialog asking = ShadowAlertDialog.getLatestAlertDialog();
        String[] location = {ACCESS_COARSE_LOCATION};
        // Request code 1 with a grant must not replace the open dialog, while a denial brings up a
        // new one.
        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_GRANTED});
        assertSame(asking, ShadowAlertDialog.getLatestAlertDialog());
        activity.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("功能限制", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void scanFindsTheLampByNameAndOffersToConnect() throws InterruptedException {
        open();
        new Lamp(true).advertise(activity);
        // Clicks without idling so the scanning status can be seen before settle delivers the
        // result.
        activity.findViewById(R.id.StartScanButton).performClick();
        assertEquals("开始扫描...", text(R.id.InfoTextView));
        settle();
        assertEquals("发现主机，请点击连接→", text(R.id.InfoTextView));
        assertFalse(shown(R.id.StartScanButton));
        assertTrue(shown(R.id.ConnectButton));
        assertFalse(shown(R.id.DisconnectButton));
        // Reads the filter and settings of the first active scan to check that it filters on the
        // lamp's name in low-latency mode.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(scanner()).getActiveScans().get(0);
        assertEquals(Lamp.NAME, scan.scanFilters().get(0).getDeviceName());
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
    }

    @Test
    public void scanWithNoLampInRangeStopsAfterEightSeconds() throws InterruptedException {
        open();
        click(R.id.StartScanButton);
        settle();
        // At 7999 ms the scan is still running, and one more millisecond reaches the 8000 ms
        // timeout. The second settle waits for the stop that the timeout queues.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(7999));
        assertEquals("开始扫描...", text(R.id.InfoTextView));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        settle();
        assertEquals("扫描超时，请重新扫描", text(R.id.InfoTextView));
        assertTrue(shown(R.id.StartScanButton));
        // No remaining callbacks shows the scan was stopped, not just relabelled.
        assertTrue(shadowOf(scanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanNeedsBluetoothTurnedOnAndDoesNotCrashWhileItIsOff() throws InterruptedException {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions on AsyncTask threads would not fail the test, so they are collected here and
        // checked at the end. The handler is reset in finally so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
            open();
            click(R.id.StartScanButton);
            settle();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(8000));
            settle();
            assertEquals("扫描超时，请重新扫描", text(R.id.InfoTextView));
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            lampFound(true);
            assertEquals("发现主机，请点击连接→", text(R.id.InfoTextView));
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    @Test
    public void connectTurnsOnTheLampsNotifications() throws InterruptedException {
        open();
        Lamp lamp = lampFound(true);
        // The lamp posts its connection notice, so before idling only the connecting status and
        // the disconnect button are visible.
        activity.findViewById(R.id.ConnectButton).performClick();
        assertEquals("正在连接主机...", text(R.id.InfoTextView));
        assertTrue(shown(R.id.DisconnectButton));
        shadowOf(getMainLooper()).idle();
        assertEquals("成功连接，可远程控制电灯了", text(R.id.InfoTextView));
        assertTrue(shown(R.id.bt));
        // The last write after connecting is the descriptor write that enables notifications, and
        // the shadow's set shows notifications were turned on for exactly one characteristic.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, lamp.received());
        Set<?> notifying = ReflectionHelpers.getField(shadowOf(lamp.gatt()), "characteristicNotificationEnableSet");
        assertEquals(1, notifying.size());
    }

    @Test
    public void connectReportsAMissingServiceALostLampAndOtherStates() throws InterruptedException {
        open();
        Lamp lamp = connected(false);
        assertEquals("未发现相关UUID服务", text(R.id.InfoTextView));
        assertFalse(shown(R.id.bt));
        // STATE_DISCONNECTING is neither connected nor disconnected, so the activity reports an
        // unknown error. leave() then reports a real disconnection.
        shadowOf(lamp.gatt()).getGattCallback()
                .onConnectionStateChange(lamp.gatt(), 0, BluetoothProfile.STATE_DISCONNECTING);
        assertEquals("遇到未知错误,请重启", text(R.id.InfoTextView));
        lamp.leave();
        shadowOf(getMainLooper()).idle();
        assertEquals("连接已断开", text(R.id.InfoTextView));
        assertTrue(shown(R.id.StartScanButton));
        assertFalse(shown(R.id.DisconnectButton));
    }

    @Test
    public void disconnectClosesTheConnection() throws InterruptedException {
        open();
        Lamp lamp = connected(true);
        click(R.id.DisconnectButton);
        assertEquals("已断开主机", text(R.id.InfoTextView));
        assertTrue(shown(R.id.StartScanButton));
        assertFalse(shown(R.id.DisconnectButton));
        assertFalse(shown(R.id.bt));
        assertTrue(shadowOf(lamp.gatt()).isClosed());
    }

    @Test
    public void toggleSwitchesTheLampOnAndOff() throws InterruptedException {
        open();
        Lamp lamp = connected(true);
        click(R.id.togglebutton_onoff);
        assertEquals("亮度：100%", text(R.id.Nindex));
        // A full-on toggle writes four bytes with 255 in the second. The preview offsets follow
        // the percentage minus 50: 100 gives 50, and 0 gives -50.
        assertArrayEquals(new byte[]{0, (byte) 255, 0, 0}, lamp.received());
        assertEquals(50f, previewOffset(), 0f);
        click(R.id.togglebutton_onoff);
        assertEquals("亮度：0%", text(R.id.Nindex));
        assertArrayEquals(new byte[]{0, 0, 0, 0}, lamp.received());
        assertEquals(-50f, previewOffset(), 0f);
    }

    @Test
    public void draggingTheBarSetsTheBrightnessOnceConnected() throws InterruptedException {
        open();
        // Before any connection a drag only updates the label: 100/255 is 39%, and the status
        // stays unchanged.
        drag(100);
        assertEquals("亮度：39%", text(R.id.Nindex));
        assertEquals("设备就绪", text(R.id.InfoTextView));
        Lamp lamp = connected(true);
        drag(200);
        assertEquals("亮度：78%", text(R.id.Nindex));
        // 200/255 is 78%, and 78 - 50 gives the offset of 28. The write carries 200 in the second
        // byte.
        assertEquals(28f, previewOffset(), 0f);
        assertArrayEquals(new byte[]{0, (byte) 200, 0, 0}, lamp.received());
    }

    @Test
    public void writeReportsAMissingConnectionOrService() throws InterruptedException {
        open();
        // The failure message is posted, so it only appears once the looper is idled.
        assertFalse(activity.writeCharacteristic(new byte[4]));
        shadowOf(getMainLooper()).idle();
        assertEquals("发送:连接错误", text(R.id.InfoTextView));
        connected(false);
        assertFalse(activity.writeCharacteristic(new byte[4]));
        shadowOf(getMainLooper()).idle();
        assertEquals("发送:没有发现服务", text(R.id.InfoTextView));
    }

    @Test
    public void showsTheLampsReadings() throws InterruptedException {
        open();
        Lamp lamp = connected(true);
        // sendReading only notifies after the descriptor write that connected() caused, and the
        // label then shows the number after the colon followed by ℃.
        lamp.sendReading("Reading 1:26.5");
        shadowOf(getMainLooper()).idle();
        assertEquals("正在读取数据...", text(R.id.InfoTextView));
        assertEquals("数据值为: 26.5℃", text(R.id.BottomTextView));
    }
}
