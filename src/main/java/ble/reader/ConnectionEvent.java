/*
 * Carries either a connection-state change or a block of received data to listeners. The unused
 * field is null, so state events have null data and data events have a null state.
 */
package ble.reader;

import java.util.EventObject;

public class ConnectionEvent extends EventObject {

    public enum ConnectionState {
        CONNECTION_ESTABLISHED,
        CONNECTION_LOST,
        CONNECTION_CLOSED;
    }

    public byte[] data;
    public ConnectionState state;

    public ConnectionEvent(Object source, ConnectionState state) {
        super(source);
        this.data = null;
        this.state = state;
    }

    public ConnectionEvent(Object source, byte[] data) {
        super(source);
        this.data = data;
        this.state = null;

    }

    public byte[] getData() {
        return data;
    }

    public ConnectionState getState() {
        return state;
    }
}
