/*
 * Covers the type 1 path: the finder's survey, the report when the adapter is off, status events
 * from ACL changes, and a paused finder that ignores found-device broadcasts. Results come as
 * Replies on the finder and status channels, checked alongside the plug-in's connected flag and
 * device map.
 */
package bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.PluginHarness.map;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.BluetoothLink;
import testing.PluginHarness;
import testing.Replies;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSurveyTest {
    final PluginHarness h = new PluginHarness();
    static final String FINDER = "caenrfidapi_plugin_async_finder";
    static final String STATUS = "caenrfidapi_plugin_connection_status";

    @Test
    public void surveyFindsTheReaderUntilStopped() {
        Replies events = h.listen(FINDER, map("action", 0, "type", 1, "discoveryTime", 20000));
        PluginHarness.await(() -> events.size() == 2, 5000);
        h.cancel(FINDER, map("action", 0, "type", 1, "discoveryTime", 0));
        PluginHarness.await(() -> events.size() == 3, 5000);

        HashMap<String, Object> found = BluetoothDeviceFinder.deviceInfo(BluetoothLink.NAME, BluetoothLink.ADDRESS);
        assertEquals("[success true, success " + found + ", success false]", events.all.toString());
        assertTrue(h.plugin.devices.containsKey(BluetoothLink.ADDRESS));
    }

    @Test
    public void surveyWithBluetoothOffReportsIt() {
        // The adapter is disabled before the listen, so the survey posts a single error event and
        // nothing else.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Replies events = h.listen(FINDER, map("action", 0, "type", 1, "discoveryTime", 20000));
        PluginHarness.await(() -> events.size() == 1, 5000);
        assertTrue(events.last(), events.last().startsWith("error 106 "));
    }

    @Test
    public void aclChangesReachTheFlagAndTheSink() {
        Replies events = h.listen(STATUS, map("action", 1, "type", 1));
        h.connectBluetooth();
        // The connect posts 1 on the status channel and sets the flag.
        PluginHarness.await(() -> events.size() == 1, 5000);
        assertTrue(h.plugin.connected.get());

        assertEquals(0, h.value("disconnectFrom", map("type", 1, "handle", 0)));
        PluginHarness.await(() -> events.size() == 2, 5000);
        assertFalse(h.plugin.connected.get());
        // The disconnect posts 3, and no other event appears.
        assertEquals("[success 1, success 3]", events.all.toString());
    }

    @Test
    public void pausedFinderReportsNothing() {
        Replies events = new Replies();
        HashMap<String, Object> devices = new HashMap<>();
        BluetoothDeviceFinder finder = h.plugin.deviceFinder;
        // The finder gets its own sink and device map, so only its onReceive is exercised.
        finder.setEventSink(events);
        finder.setDevices(devices);
        finder.setPaused(true);
        // A found broadcast while the finder is paused neither posts an event nor adds the device.
        finder.onReceive(h.activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothLink.device()));
        assertEquals(0, events.size());
        assertTrue(devices.isEmpty());
    }
}
