/*
 * Robolectric tests that drive the plug-in through a PluginHarness against the simulated USB link.
 * They cover the finder's survey, connecting, reading reader info and disconnecting, detach and
 * re-attach events, and a denied permission. Each test listens on an event channel, whose Replies
 * collect events in order, and uses await to poll until the expected count or state appears.
 */
package usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.PluginHarness.await;
import static testing.PluginHarness.map;

import com.valrinor.VCPSerialPort.VCPSerialPort;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bluetooth.BluetoothDeviceFinder;
import sim.UsbLink;
import testing.PluginHarness;
import testing.Replies;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    static final String FINDER = "caenrfidapi_plugin_async_finder";
    static final String STATUS = "caenrfidapi_plugin_connection_status";
    /**
     * The device map that the finder is expected to report; the attach event text is also built
     * from it.
     */
    static final HashMap<String, Object> SIM = BluetoothDeviceFinder.deviceInfo(UsbLink.NAME, UsbLink.DEVICE_NAME);

    final PluginHarness h = new PluginHarness();

    @Test
    public void surveyFindsTheDeviceAndStopsWhenAsked() {
        HashMap<String, Object> survey = map("action", 0, "type", 2, "discoveryTime", 60000);
        Replies events = h.listen(FINDER, survey);
        // Two events arrive: true first, then the device map. The finder also registers a
        // VCPSerialPort under DEVICE_NAME.
        await(() -> events.size() == 2, 2000);
        assertEquals(true, events.values.get(0));
        assertEquals(SIM, events.values.get(1));
        assertTrue(h.plugin.devices.get(UsbLink.DEVICE_NAME) instanceof VCPSerialPort);

        // Cancelling with the same arguments ends the survey, which then sends a third event,
        // "success false".
        h.cancel(FINDER, survey);
        await(() -> events.size() == 3, 2000);
        assertEquals("success false", events.last());
    }

    /** connectTo as the plug-in runs it: the permission request waits for the user's answer. */
    Replies connectAnswering(boolean granted) {
        // Registers the first VCP device under DEVICE_NAME, as the finder does in the survey test,
        // so no survey is needed first.
        h.plugin.devices.put(UsbLink.DEVICE_NAME, VCPSerialPort.findVCPDevice(h.activity).get(0));
        Replies reply = h.send(PluginHarness.METHODS, "connectTo", map("type", 2,
                "address", UsbLink.DEVICE_NAME, "baudRate", 115200, "dataBits", 8, "parity", 0, "stopBits", 1));
        // Answers only once the request is pending, so the answer is not lost before the request
        // exists.
        await(UsbLink::permissionPending, 5000);
        UsbLink.answerPermission(granted);
        await(() -> reply.size() > 0, 5000);
        return reply;
    }

    @Test
    public void connectReadAndDisconnectReachTheListener() {
        Replies events = h.listen(STATUS, map("action", 1, "type", 2));
        assertEquals("success 1", connectAnswering(true).last());
        assertEquals("success 1", events.last());
        assertTrue(h.plugin.connected.get());
        // The firmware matches the simulated reader's, so the read really went over the link.
        assertEquals(h.reader.firmware, ((HashMap<?, ?>) h.value("readerInfo", null)).get("fw"));

        assertEquals(0, h.value("disconnectFrom", map("type", 2, "handle", 0)));
        assertEquals("success 3", events.last());
        assertFalse(h.plugin.connected.get());
    }

    @Test
    public void detachAndAttachReachTheListener() {
        Replies events = h.listen(STATUS, map("action", 1, "type", 2));
        connectAnswering(true);
        // The status listener gets error 103, the connection drops and the device leaves the map.
        UsbLink.unplug();
        PluginHarness.idle();
        assertEquals("error 103 Device disconnected Device has been disconnected either by rfid device or host system.", events.last());
        assertFalse(h.plugin.connected.get());
        assertFalse(h.plugin.devices.containsKey(UsbLink.DEVICE_NAME));

        // Re-attaching reports "success" followed by the device map as text.
        UsbLink.plugIn();
        PluginHarness.idle();
        assertEquals("success " + SIM, events.last());
    }

    @Test
    public void aDeniedPermissionIsReported() {
        assertEquals("error 109 Usb otg permission missing. Use of USB has been denied.", connectAnswering(false).last());
    }
}
