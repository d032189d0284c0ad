/*
 * Finds BLE devices that advertise the reader's service and wraps a GATT connection to one of
 * them. Scanning is static: scan stores the listener, filters on the service UUID and starts the
 * shared scanner. It then blocks its caller on LOCK until the timeout passes or wakeScanWaiter is
 * called, then stops scanning and reports the end. The flag, listener and filter list are
 * class-wide, so they belong to one scan at a time. Instance methods pass connect, write, listener
 * changes and disconnect on to GattConnection.
 */
package ble.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rfid.RfidException;

public class BleReader {
    public static final UUID SERVICE_UUID = UUID.fromString("542ee6c2-edd1-11ea-adc1-001999bed156");
    public static final String TAG = "a";
    public final GattConnection gatt;
    public static BluetoothLeScanner scanner;
    public static final List<ScanFilter> scanFilters;
    public static final ScanSettings scanSettings;
    public static final Object LOCK = new Object();
    public static ScanListener listener;
    public static boolean scanning;

    static {
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        scanFilters = new ArrayList<>();
        scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
    }

    /**
     * The same callback object is passed to start, stop and flush, so the scanner can match all
     * three calls to one registration.
     */
    public static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            try {
                listener.onDeviceFound(result.getDevice());
            } catch (NullPointerException ignored) {}

            Log.d(TAG, "Found ble device: " + result.getDevice().getName());
        }
    };

    public BleReader(final BluetoothDevice device, final Context context) {
        this.gatt = new GattConnection(device, context);
    }

    /**
     * Blocks the caller for the timeout plus 1.5 s, and results reach the listener through the
     * scan callback in the meantime.
     */
    public static void scan(final long timeout, final ScanListener listener) {
        if(listener == null) {
            throw new IllegalArgumentException("Scanner callbacks cannot be null or instance");
        }

        // Start listening for ble devices with the reader's RX service UUID
        BleReader.scanFilters.clear();
        // Clearing first keeps repeated scans from piling up duplicate filters.
        BleReader.scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleReader.SERVICE_UUID)).build());

        BleReader.listener = listener;
        BleReader.startScan();

        // Notify of scan start
        listener.onScanStarted();

        try {
            // Wait for timeout specified by user
            synchronized (BleReader.LOCK) {
                // Timeouts below 1000 ms become 3000 ms, so scan(500, l) waits 3 s and scan(5000,
                // l) waits 5 s.
                if(timeout < 1000) {
                    BleReader.LOCK.wait(3000);
                } else {
                    BleReader.LOCK.wait(timeout);
                }
            }
        } catch (InterruptedException ignored) {}

        BleReader.stopScan();
        // Wait for last registered device to arrive
        try {
            // Gives the results flushed by stopScan time to reach the listener before
            // onScanFinished.
            Thread.sleep(1500);
        } catch (InterruptedException ignore) {

        }
        // Notify of scan end
        listener.onScanFinished();
    }

    public static void startScan() {
        // The flag keeps a second start from registering the callback again while a scan is
        // running.
        if(!BleReader.scanning) {
            BleReader.scanning = true;
            BleReader.scanner.startScan(BleReader.scanFilters, BleReader.scanSettings, BleReader.scanCallback);
        }
    }

    /**
     * Wakes one thread waiting in scan; if no thread is waiting, the notify is lost.
     */
    public static void wakeScanWaiter() {
        synchronized (BleReader.LOCK) {
            BleReader.LOCK.notify();
        }
    }

    public static void stopScan() {
        if(BleReader.scanning) {
            BleReader.scanning = false;
            BleReader.scanner.stopScan(BleReader.scanCallback);
            BleReader.scanner.flushPendingScanResults(BleReader.scanCallback);
        }
    }

    public void addListener(final ReaderListener listener) {
        this.gatt.addListener(listener);
    }

    /**
     * Only the message of the IOException is kept in the RfidException.
     */
    public void disconnect() throws RfidException {
        try {
            this.gatt.disconnect();
        } catch (IOException e) {
            throw new RfidException(e.getMessage());
        }
    }

    public void connect() throws IOException {
        this.gatt.connect();
    }

    public void removeListener(final ReaderListener listener) {
        this.gatt.removeListener(listener);
    }

    /**
     * GattConnection sends only while ready and splits data into 95-byte chunks, so 200 bytes go
     * out as 95, 95 and 10.
     */
    public void write(final byte[] data) throws IOException {
        try {
            this.gatt.write(data);
        } catch (InterruptedException e) {
        }
    }
}
