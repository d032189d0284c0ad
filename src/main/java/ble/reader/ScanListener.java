/*
 * Callbacks for BleReader.scan: started first, then each device found, then finished.
 */
package ble.reader;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {
    void onScanStarted();
    void onScanFinished();
    void onDeviceFound(final BluetoothDevice device);
}
