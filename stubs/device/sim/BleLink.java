package sim;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import ble.reader.BleReader;
import ble.reader.GattConnection;

/**
 * Shows the simulated reader over BLE under Robolectric: the classic link's device advertises the
 * reader's GATT service (its UUID and name, every 100 ms to each scan whose filters match) and
 * serves it: a write characteristic whose written values go to the reader, and a notify
 * characteristic with its client configuration descriptor that carries the reader's replies once
 * the host has enabled notifications. Its threads live as long as the classic link.
 */
public class BleLink {
    final BluetoothGattService service = new BluetoothGattService(GattConnection.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(GattConnection.NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    final BluetoothGattDescriptor config = new BluetoothGattDescriptor(GattConnection.CONFIG_UUID,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    volatile BluetoothGatt gatt;
    volatile BluetoothGattCallback host;

    static void install(SimulatedReader reader) {
        BleLink link = new BleLink();
        link.notify.addDescriptor(link.config);
        link.service.addCharacteristic(new BluetoothGattCharacteristic(GattConnection.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        link.service.addCharacteristic(link.notify);
        BluetoothDevice device = BluetoothLink.device();
        shadowOf(device).setGattConnectionInterceptor(gatt -> link.connect(gatt, reader));
        ScanResult advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, 0);
        // BleReader scans with the scanner it took at class load (the adapter is on by now), while
        // Robolectric gives each test a new adapter: that scanner is the one to advertise to.
        ShadowBluetoothLeScanner scanner = shadowOf(BleReader.scanner);
        BluetoothLink.current.start("sim-ble-advertise", () -> {
            for (Object scan : scanner.getActiveScans().toArray()) {
                ShadowBluetoothLeScanner.ScanParams params = (ShadowBluetoothLeScanner.ScanParams) scan;
                if (params.scanFilters().isEmpty() || params.scanFilters().stream().anyMatch(f -> f.matches(advertisement))) {
                    params.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
            }
            Thread.sleep(100);
        });
        BluetoothLink.current.start("sim-ble-out", () -> {
            byte[] bytes = link.replies.poll(100, TimeUnit.MILLISECONDS);
            if (bytes != null && shadowOf(link.gatt).isConnected()
                    && Arrays.equals(link.config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                link.notify.setValue(bytes);
                link.host.onCharacteristicChanged(link.gatt, link.notify);
            }
        });
    }

    /** Advertising data: the complete list of 128-bit service UUIDs, then the complete local name. */
    static byte[] advertisement() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(GattConnection.SERVICE_UUID.getLeastSignificantBits()).putLong(GattConnection.SERVICE_UUID.getMostSignificantBits());
        byte[] name = BluetoothLink.NAME.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(17);
        data.write(0x07);
        data.writeBytes(uuid.array());
        data.write(name.length + 1);
        data.write(0x09);
        data.writeBytes(name);
        return data.toByteArray();
    }

    /** Serves a host's GATT connection: its service, the host's writes, and the link coming up. */
    void connect(BluetoothGatt gatt, SimulatedReader reader) {
        this.gatt = gatt;
        host = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                host.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                host.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                host.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                reader.consume(characteristic.getValue(), replies::add);
                host.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        shadowOf(gatt).notifyConnection(BluetoothLink.ADDRESS);
    }
}
