/*
 * Stand-in for the AmoRgbLight lamp, a Bluetooth LE device that can't be had here. It is not the
 * real lamp: it only lets MainActivity's own code run against Robolectric's Bluetooth shadows. It
 * advertises its name, offers service 0000fff0 with characteristic 0000fffa (four colour bytes in,
 * readings out by notification, descriptor 00002902), and notifies only once the app has
 * subscribed through that descriptor, as a real peripheral does.
 */
package lamp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class Lamp {
    public static final String NAME = "AmoRgbLight";
    static final String ADDRESS = "0A:4D:52:47:42:4C";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb");
    static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final boolean hasService;
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(DESCRIPTOR,
            BluetoothGattDescriptor.PERMISSION_WRITE);
    private BluetoothGatt gatt;

    /** @param hasService false for a lamp that lacks service 0000fff0 */
    public Lamp(boolean hasService) {
        this.hasService = hasService;
        characteristic.addDescriptor(descriptor);
    }

    /** Comes into range: the phone's next LE scan reports this lamp, and it accepts a connection. */
    public void advertise(Context context) {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1);
        record[1] = 0x09; // complete local name
        System.arraycopy(name, 0, record, 2, name.length);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime()));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        // Without service 0000fff0 the lamp offers the characteristic under the battery service.
        BluetoothGattService service = new BluetoothGattService(hasService ? SERVICE : BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        // The app learns of the connection only after connectGatt has returned its gatt.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(ADDRESS));
    }

    /** Goes out of range: the phone reports the connection lost. */
    public void leave() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /** The gatt the phone opened to this lamp, or null before a connection. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    /** The last bytes the app wrote to this lamp, a descriptor write included. */
    public byte[] received() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Notifies a reading, if the app has subscribed to notifications. */
    public void sendReading(String reading) {
        if (!Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        characteristic.setValue(reading);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }
}
