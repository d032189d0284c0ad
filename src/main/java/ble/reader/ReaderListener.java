package ble.reader;

import java.util.EventListener;

/**
 * Events may arrive on the GATT callback thread or on the thread calling connect.
 */
public interface ReaderListener extends EventListener {
    /** Called when the status of the connection changes. */
    void onConnectionEvent(ConnectionEvent evt);

    /** Called when the data is received from the connection. */
    void onDataReceived(ConnectionEvent evt);
}
