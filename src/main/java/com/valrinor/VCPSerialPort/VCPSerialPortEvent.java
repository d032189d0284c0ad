package com.valrinor.VCPSerialPort;

import androidx.annotation.Keep;

import java.util.EventObject;

/**
 * This is the class for a {@link java.util.EventObject} representing a Serial event.
 */

@Keep
public class VCPSerialPortEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    public byte[] data;

    public VCPSerialPortEvent(Object source) {
        super(source);
    }

    public VCPSerialPortEvent(Object source, byte[] data) {
        super(source);
        this.data = data;
    }

    /**
     * To retrieve the data from the event
     *
     * @return byte[] A byte message
     */
    public byte[] getData() { return data; }
}
