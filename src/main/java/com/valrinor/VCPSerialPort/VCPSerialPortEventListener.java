package com.valrinor.VCPSerialPort;

import androidx.annotation.Keep;

import java.util.EventListener;

/**
 * This is the interface for classes which will be informed for Serial Data
 *
 */

@Keep
public interface VCPSerialPortEventListener extends EventListener {
    /**
     * Serial Port Callback Method
     *
     * @param event	To analyse received data
     */
    public void onDataEvent(VCPSerialPortEvent event);

}
