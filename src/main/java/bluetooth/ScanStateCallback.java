/*
 * Callback for the link coming up or going down, called by BleScanner and AclConnectionReceiver.
 */
package bluetooth;

/**
 * Told when the link to a reader comes up or goes down.
 */
public interface ScanStateCallback {
    void onConnected();

    void onDisconnected();
}
