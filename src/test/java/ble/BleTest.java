package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.PluginHarness.map;

import android.bluetooth.BluetoothGatt;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bluetooth.BluetoothDeviceFinder;
import sim.BluetoothLink;
import testing.PluginHarness;
import testing.Replies;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    final PluginHarness h = new PluginHarness();

    @Test
    public void surveyFindsTheReaderUntilCancelled() {
        String finder = "caenrfidapi_plugin_async_finder";
        Replies events = h.listen(finder, map("action", 0, "type", 0, "discoveryTime", 20000));
        PluginHarness.await(() -> events.size() == 2, 5000);
        h.cancel(finder, map("action", 0, "type", 0, "discoveryTime", 0));
        PluginHarness.await(() -> events.size() == 3, 5000);

        Object found = BluetoothDeviceFinder.deviceInfo(BluetoothLink.NAME, BluetoothLink.ADDRESS);
        assertEquals("[success true, success " + found + ", success false]", events.all.toString());
        assertTrue(h.plugin.devices.containsKey(BluetoothLink.ADDRESS));
    }

    @Test
    public void connectsCommandsAndFollowsTheLink() {
        Replies events = h.listen("caenrfidapi_plugin_connection_status", map("action", 1, "type", 0));
        Map<String, Object> connect = map("type", 0, "address", BluetoothLink.ADDRESS, "baudRate", 0, "dataBits", 0, "parity", 0, "stopBits", 0);
        h.plugin.devices.put(BluetoothLink.ADDRESS, BluetoothLink.device());
        assertEquals(1, h.value("connectTo", connect));
        assertTrue(h.plugin.connected.get());
        assertEquals(h.reader.firmware, ((Map<?, ?>) h.value("readerInfo", null)).get("fw"));
        assertEquals(0, h.value("disconnectFrom", map("type", 0, "handle", 0)));
        assertFalse(h.plugin.connected.get());

        // A link that drops while ready is reported as lost.
        assertEquals(1, h.value("connectTo", connect));
        List<BluetoothGatt> gatts = shadowOf(BluetoothLink.device()).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(BluetoothLink.ADDRESS);
        PluginHarness.await(() -> events.size() == 4, 5000);
        assertFalse(h.plugin.connected.get());
        assertEquals("[success 1, success 3, success 1]", events.all.subList(0, 3).toString());
        assertTrue(events.last(), events.last().startsWith("error 103 "));

        // Once the status channel is cancelled, the link's changes reach the flag only.
        h.cancel("caenrfidapi_plugin_connection_status", map("action", 1, "type", 0));
        assertEquals(1, h.value("connectTo", connect));
        PluginHarness.idle();
        assertTrue(h.plugin.connected.get());
        assertEquals(4, events.size());
    }
}
