/*
 * Two hooks the USB receiver calls; neither takes arguments.
 */
package usb;

/**
 * Told when the USB link to a reader comes up or goes down.
 */
public interface UsbStateCallback {
    void onConnected();

    void onDisconnected();
}
