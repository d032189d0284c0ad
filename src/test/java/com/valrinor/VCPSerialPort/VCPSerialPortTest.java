/*
 * Connects an RfidReader to the simulated reader over a USB virtual COM port found by
 * VCPSerialPort.findVCPDevice. The tests cover a command round trip, a 40-tag reply and a
 * connection refused for lack of permission. Each test gets its port through port(), which can
 * grant permission first, and @After disconnects the reader whatever the outcome.
 */
package com.valrinor.VCPSerialPort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rfid.RfidException;
import rfid.RfidReader;
import rfid.Tag;
import sim.SimulatedReader;
import sim.UsbLink;

@RunWith(RobolectricTestRunner.class)
public class VCPSerialPortTest {
    final SimulatedReader sim = SimulatedReader.switchOn();
    final RfidReader reader = new RfidReader();
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Grants permission to the simulated device only when asked, then expects discovery to list
     * exactly that device. Discovery works without permission, since the failing test still
     * receives a port to connect.
     */
    VCPSerialPort port(boolean permitted) {
        if (permitted) {
            ((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(UsbLink.device());
        }
        List<VCPSerialPort> ports = VCPSerialPort.findVCPDevice(context);
        assertEquals(1, ports.size());
        assertEquals(UsbLink.DEVICE_NAME, ports.get(0).getUsbDeviceName());
        return ports.get(0);
    }

    @After
    public void disconnect() throws Exception {
        reader.disconnect();
    }

    @Test
    public void connectVcpWithParamsThenACommand() throws Exception {
        reader.connectVcpWithParams(port(true), 115200, 8, 0, 1);
        assertEquals(sim.firmware, reader.getFirmwareVersion());
    }

    @Test
    public void connectVcpThenAReplyLongerThanThePipe() throws Exception {
        // Forty tags, each with a 12-byte EPC that differs only in its fourth byte, make the
        // inventory reply longer than the pipe, yet all 40 must still come back.
        for (int i = 0; i < 40; i++) {
            sim.addTag(new byte[]{0x30, 0, 0, (byte) i, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        reader.connectVcp(port(true));
        Tag[] tags = reader.readTags("Source_0", new byte[0], (short) 0, (short) 0, (short) 0x11);
        assertEquals(40, tags.length);
    }

    @Test
    public void withoutPermissionTheConnectionFails() {
        // connectVcp must throw RfidException rather than return when permission was never
        // granted.
        assertThrows(RfidException.class, () -> reader.connectVcp(port(false)));
    }
}
