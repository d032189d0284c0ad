package com.valrinor.VCPSerialPort.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the USB serial driver library's prober: a device is a serial device when one of its
 * interfaces has a bulk IN and a bulk OUT endpoint; each such device gets a driver with one port.
 */
public class UsbSerialProber {

    private static final UsbSerialProber INSTANCE = new UsbSerialProber();

    public static UsbSerialProber getInstance() {
        return INSTANCE;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (UsbSerialPort.findDataInterface(device) != null) {
                drivers.add(new UsbSerialDriver(device));
            }
        }
        return drivers;
    }
}
