/*
 * Robolectric tests that drive the plugin through PluginHarness. h.call sends a method call by
 * name and returns the recorded Replies, and h.value returns the success value. connectBluetooth
 * attaches a simulated reader whose state, such as antennaStates, the tests set directly. Error
 * replies are compared as strings: error, code, message, description. Some tests poll with
 * PluginHarness.await and use idle so that background work and main-thread posts can finish.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.PluginHarness.map;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rfid.Opcode;
import rfid.RfidException;
import rfid.Tag;
import sim.BluetoothLink;
import testing.PluginHarness;
import testing.Replies;

@RunWith(RobolectricTestRunner.class)
public class EvreTorPluginTest {
    final PluginHarness h = new PluginHarness();

    /**
     * All serial settings are zero; every connectTo argument map built below includes them.
     */
    static final Map<String, Object> NO_SERIAL = map("baudRate", 0, "dataBits", 0, "parity", 0, "stopBits", 0);

    Map<String, Object> connectArguments(String address) {
        Map<String, Object> arguments = map("type", 1, "address", address);
        arguments.putAll(NO_SERIAL);
        return arguments;
    }

    @Test
    public void answersWithoutReader() {
        // These are answered with no reader, connected or not.
        assertEquals("Android 15", h.value("getPlatformVersion", null));
        assertEquals("5.1.0", h.value("getNativeVersion", null));
        // An unknown method gets only a not-implemented reply.
        assertEquals("[not implemented]", h.call("noSuchMethod", null).all.toString());
        RfidError missing = RfidError.NULL_ERROR;
        // regulations with no reader gives NULL_ERROR, code 99.
        assertEquals("error 99 " + missing.message + " " + missing.description, h.call("regulations", null).last());
        RfidError notFound = RfidError.DEVICE_NOT_FOUND;
        String notFoundReply = "error 102 " + notFound.message + " " + notFound.description;
        Replies unsurveyed = h.call("connectTo", connectArguments("00:00:00:00:00:01"));
        // A never-surveyed address fails with 102, and the first value recorded on the main thread
        // is true.
        assertEquals(Arrays.asList(notFoundReply, true), Arrays.asList(unsurveyed.last(), unsurveyed.onMain.get(0)));
        // An unrelated entry in devices does not help, because the lookup needs the exact address.
        h.plugin.devices.put("AA:AA:AA:AA:AA:AA", new Object());
        assertEquals(notFoundReply, h.call("connectTo", connectArguments("00:00:00:00:00:01")).last());
    }

    @Test
    public void permissionsAreRequestedAndTheirStatusAccumulates() {
        assertEquals(true, h.value("requestPermissions", null));
        String[] asked = shadowOf(h.activity).getLastRequestedPermission().requestedPermissions;
        // The full list is requested in its declared order.
        assertEquals(Arrays.asList(EvreTorPlugin.permissionsApi31), Arrays.asList(asked));

        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Request code 1, with every permission granted.
        h.activity.onRequestPermissionsResult(1, asked, results);
        Map<?, ?> status = (Map<?, ?>) h.value("updatePermissionStatus", null);
        // Every reported permission is true.
        assertTrue(status.values().stream().allMatch(Boolean.TRUE::equals));

        // One denial makes it and every later permission report false.
        results[5] = PackageManager.PERMISSION_DENIED;
        h.activity.onRequestPermissionsResult(1, asked, results);
        status = (Map<?, ?>) h.value("updatePermissionStatus", null);
        for (int i = 0; i < asked.length; i++) {
            // The assertion message names the permission that differs.
            assertEquals(asked[i], i < 5, status.get(asked[i]));
        }
    }

    @Test
    public void readerSettingsAndLists() {
        h.connectBluetooth();
        // Antennas 1 and 2 get states 1 and 2, while 0 and 3 keep 0, which gives [0, 1, 2, 0]
        // below.
        h.reader.antennaStates[1] = 1;
        h.reader.antennaStates[2] = 2;

        Map<?, ?> info = (Map<?, ?>) h.value("readerInfo", null);
        // These values come from the simulated reader.
        assertEquals(Arrays.asList("SimReader", "SR000001", "2.1.0", "ETSI_302208"),
                Arrays.asList(info.get("model"), info.get("serial"), info.get("fw"), info.get("regulation")));
        // 22 airlink profiles are listed.
        assertEquals(22, ((List<?>) h.value("airLinkProfiles", null)).size());
        // regulations matches the plugin's own regulation list.
        assertEquals(h.plugin.getRfRegulations(), h.value("regulations", null));
        assertEquals(Arrays.asList(0, 1, 2, 0), h.value("antennaStatus", null));

        // Setting all three echoes them back.
        assertEquals(map("power", 800, "airlink", "PR_ASK_M4_TX40RX250", "regulation", "FCC_US"),
                h.value("setReaderSettings", map("power", 800, "airlink", "PR_ASK_M4_TX40RX250", "regulation", "FCC_US")));
        // A null value is only read back.
        assertEquals(map("power", 800), h.value("setReaderSettings", map("power", null)));
        // Only keys flagged true are read, so regulation is left out.
        assertEquals(map("power", 800, "airlink", "PR_ASK_M4_TX40RX250"),
                h.value("getReaderSettings", map("power", true, "airlink", true, "regulation", false)));

        RfidError unhandled = RfidError.PLUGIN_UNIMPLEMENTED_METHOD;
        // cancelRWOperation is unhandled and gets 404 PLUGIN_UNIMPLEMENTED_METHOD.
        assertEquals("error 404 " + unhandled.message + " " + unhandled.description, h.call("cancelRWOperation", null).last());
    }

    @Test
    public void sourceSettingsAreWrittenAndReadBack() {
        h.connectBluetooth();
        String refused = "[error 400 Invalid or missing parameter @ Invalid Source Name]";
        // Index 4 is refused with a single 400 reply.
        assertEquals(refused, h.call("getSourceSettings", map("index", 4)).all.toString());
        Map<String, Object> wanted = map("q", 5, "session", 2, "selected", 3, "target", 1, "readCycle", 7,
                "antenna", Arrays.asList(1, 2));
        Map<String, Object> arguments = map("index", 1);
        arguments.putAll(wanted);
        // Every written field is echoed and then read back unchanged.
        assertEquals(wanted, h.value("setSourceSettings", arguments));
        assertEquals(wanted, h.value("getSourceSettings", map("index", 1)));
        // Source 0 was never written and reports the antenna list [0].
        assertEquals(Arrays.asList(0), ((Map<?, ?>) h.value("getSourceSettings", map("index", 0))).get("antenna"));
        // A refused index leaves the source fetched before it alone.
        assertEquals(refused, h.call("setSourceSettings", map("index", 4, "antenna", Arrays.asList(3))).all.toString());
        assertEquals(wanted, h.value("getSourceSettings", map("index", 1)));
    }

    @Test
    public void disconnectWaitsForTheCommandBeforeItAndNeedsNoConnectedFlag() {
        h.connectBluetooth();
        // Waits up to 5 s for the connection to be flagged.
        PluginHarness.await(() -> h.plugin.connected.get(), 5000);
        // An adapter state change clears the connected flag.
        h.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // idle runs pending main-thread work, so the broadcast is handled before the flag is
        // checked.
        PluginHarness.idle();
        assertFalse(h.plugin.connected.get());
        Replies status = new Replies();
        Replies disconnected = new Replies();
        // The two calls are queued back to back: antennaStatus before disconnectFrom.
        h.plugin.onMethodCall(new MethodCall("antennaStatus", null), status);
        h.plugin.onMethodCall(new MethodCall("disconnectFrom", map("type", 1, "handle", 0)), disconnected);
        // Allows up to 20 s for the disconnect reply.
        PluginHarness.await(() -> disconnected.size() == 1, 20000);
        // The earlier command still succeeds with all four antennas at 0, even though connected is
        // false.
        assertEquals("[success [0, 0, 0, 0]]", status.all.toString());
        assertEquals("[success 0]", disconnected.all.toString());
        assertNull(h.plugin.reader);
        // A second disconnect with no reader also answers 0.
        assertEquals(0, h.value("disconnectFrom", map("type", 1, "handle", 0)));
    }

    @Test
    public void aLostLinkIsTheOnlyReply() throws Exception {
        h.connectBluetooth();
        // Drops the simulated link; the sleeps let background work run before the replies are
        // read.
        BluetoothLink.drop();
        Thread.sleep(100);
        Replies power = h.call("setReaderSettings", map("power", 800));
        Replies source = h.call("setSourceSettings", map("index", 1));
        Thread.sleep(100);
        PluginHarness.idle();
        // power gets exactly one reply, the communication error 500.
        assertEquals(Arrays.asList("error 500 " + RfidError.RFID_COMM_ERROR.message + " @ Communication Error"), power.all);
        // source gets exactly one reply; on failure the assertion message shows every reply.
        assertEquals(source.all.toString(), 1, source.size());
    }

    @Test
    public void notificationsArePostedWithAndWithoutAFile() throws Exception {
        h.connectBluetooth();
        NotificationManager manager = (NotificationManager) h.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        File file = new File(h.activity.getFilesDir(), "tags.csv");
        // createNewFile returns true only if the file did not exist before.
        assertTrue(file.createNewFile());

        h.plugin.onMethodCall(new MethodCall("sendNotification", map("title", "Export", "body", "done", "uri", file.getPath())), new Replies());
        // Waits up to 5 s for one notification to be posted.
        PluginHarness.await(() -> shadowOf(manager).size() == 1, 5000);
        // The plugin posts with id 100.
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("Export", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        // The file path becomes a content URI through the file provider and is set as the data of
        // the notification's intent.
        assertEquals("content://com.evretor.caenrfidapi_plugin.fileprovider/files/tags.csv",
                shadowOf(notification.contentIntent).getSavedIntent().getData().toString());

        h.plugin.onMethodCall(new MethodCall("sendNotification", map("title", "Plain", "body", "text")), new Replies());
        // Same id 100, so the second notification replaces the first; the wait checks its title.
        PluginHarness.await(() -> "Plain".equals(shadowOf(manager).getNotification(100).extras.getCharSequence(Notification.EXTRA_TITLE)), 5000);
        // Without uri there is no content intent.
        assertNull(shadowOf(manager).getNotification(100).contentIntent);
    }

    @Test
    public void detachingClosesTheChannels() {
        // Destroying the activity controller detaches the plugin.
        h.controller.destroy();
        assertNull(h.plugin.activity);
        // Both method channels lose their handlers.
        assertNull(h.handler(PluginHarness.METHODS));
        assertNull(h.handler("caenrfidapi_plugin_async_commands"));
    }

    @Test
    public void namesRoundTripAndFallBack() {
        EvreTorPlugin plugin = h.plugin;
        for (String name : plugin.getAirlinkProfiles()) {
            // Every listed profile maps to an opcode and back to its own name.
            assertEquals(name, plugin.airlinkToName(plugin.airlinkFromName(name)));
        }
        // DSB_ASK_FM0_TX10RX40 round-trips as well.
        assertEquals("DSB_ASK_FM0_TX10RX40", plugin.airlinkToName(plugin.airlinkFromName("DSB_ASK_FM0_TX10RX40")));
        // Unknown names fall back to PR_ASK_FM0_TX66RX426.
        assertEquals(Opcode.PR_ASK_FM0_TX66RX426, plugin.airlinkFromName("nonsense"));
        // An opcode with no profile name gives UNKNOWN.
        assertEquals("UNKNOWN", plugin.airlinkToName(Opcode.KIND_I));
        for (String name : plugin.getRfRegulations()) {
            assertEquals(name, plugin.regulationToName(plugin.regulationFromName(name)));
        }
        // A null regulation name falls back to PHILIPPINES.
        assertEquals("PHILIPPINES", plugin.regulationToName(plugin.regulationFromName(null)));
    }

    @Test
    public void lockFlagsAndBanks() {
        EvreTorPlugin plugin = h.plugin;
        // The expected flags in hex: 196736 is 0x30080, 786432 | 3 << 8 is 0xC0300, and 3072 is
        // 0xC00.
        assertEquals(196736, plugin.buildLockFlags(1, 2));
        assertEquals(786432 | 3 << 8, plugin.buildLockFlags(0, 3));
        assertEquals(3072, plugin.buildLockFlags(4, 0));
        // A first argument of 5 gives -1, and a second argument of 7 gives -256, which is
        // 0xFFFFFF00.
        assertEquals(-1, plugin.buildLockFlags(5, 1));
        assertEquals(-256, plugin.buildLockFlags(0, 7));
        // Banks 0 to 3 map in order, and -1 falls back to USER.
        assertEquals(Arrays.asList(Tag.BankType.RESERVED, Tag.BankType.EPC, Tag.BankType.TID, Tag.BankType.USER, Tag.BankType.USER),
                Arrays.asList(plugin.toMemoryBank(0), plugin.toMemoryBank(1), plugin.toMemoryBank(2), plugin.toMemoryBank(3), plugin.toMemoryBank(-1)));
    }

    @Test
    public void reportErrorClassifiesByMessage() {
        // Each case pairs an exception message with the error code its text should select.
        String[][] cases = {{"@Communication lost", "500"}, {"@Invalid Command", "400"}, {"@Tag not present", "404"}};
        for (String[] c : cases) {
            Replies replies = new Replies();
            EvreTorPlugin.reportError(new RfidException(c[0]), replies);
            PluginHarness.idle();
            // The expected RfidError is looked up by its code string.
            RfidError error = Arrays.stream(RfidError.values()).filter(e -> e.code.equals(c[1])).findFirst().get();
            // The exception message is sent as the description, after the error's own message.
            assertEquals("error " + c[1] + " " + error.message + " " + c[0], replies.last());
        }
    }
}
