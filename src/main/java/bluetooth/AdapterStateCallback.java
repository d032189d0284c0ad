/*
 * Called by BluetoothStateReceiver for every broadcast it receives, ahead of any error report.
 */
package bluetooth;

/**
 * Told of every change of the Bluetooth adapter's state.
 */
public interface AdapterStateCallback {
    void onStateChanged();
}
