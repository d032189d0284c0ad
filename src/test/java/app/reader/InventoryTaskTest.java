/*
 * Drives the plug-in's inventory through the harness against a simulated reader whose tags each
 * test places first. Calls go out on the method channel and events arrive on the async channel.
 * start lays the caller's settings over the keys it always sends, fires startInventory, and waits
 * for the leading true event. stop expects "success true" and then a closing false event, so each
 * inventory test must pair the two. Tag rows come as tab-separated strings with a fixed number of
 * columns, left empty where a setting is off. The last test drives the tone thread alone and holds
 * its lock to catch it between steps.
 */
package app.reader;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import app.rfid.tags.ByteUtils;
import app.rfid.tags.ToneLoop;
import sim.SimTag;
import sim.SimulatedReader;
import testing.PluginHarness;
import testing.Replies;

@RunWith(RobolectricTestRunner.class)
public class InventoryTaskTest {
    /**
     * The channel that listen, cancel and the refused second listener below all share.
     */
    static final String ASYNC = "caenrfidapi_plugin_async_commands";
    /**
     * In the trigger test this row comes twice after the trigger is pressed and twice after it is
     * released, in place of tag rows.
     */
    static final String EVENT_ROW = "WPERS1170E13\tNot Available\t00\t\t\t0\t\t\t\t\t\t";
    /**
     * JUnit builds a new instance for each test, so each test gets its own harness.
     */
    final PluginHarness h = new PluginHarness();

    static byte[] hex(String text) {
        return ByteUtils.hexToBytes(text);
    }

    /** Listens, then starts an inventory with the keys the Dart side always sends and the given ones. */
    Replies start(Object... settings) {
        Replies events = h.listen(ASYNC, null);
        // The putAll that follows lets a caller override any of these four keys, as the ASCII and
        // beep test does.
        HashMap<String, Object> map = PluginHarness.map("source", "Source_0", "maxTIDWordsLength", 6,
                "epcAsASCII", false, "beep", false);
        map.putAll(PluginHarness.map(settings));
        // startInventory replies only on a communication error.
        h.send(PluginHarness.METHODS, "startInventory", map);
        // The true event marks a started inventory; waiting for it keeps later assertions from
        // racing the start.
        PluginHarness.await(() -> events.values.size() > 0, 5000);
        assertEquals(true, events.values.get(0));
        return events;
    }

    void stop(Replies events) {
        // stop replies on the method channel, while the end of the inventory shows as a false
        // event on the async stream.
        assertEquals("success true", h.call("stopInventory", null).last());
        PluginHarness.await(() -> events.values.contains(false), 5000);
        // The false must be the last value, so no row may follow the end of the inventory.
        assertEquals(false, events.values.get(events.values.size() - 1));
    }

    @Test
    public void stopWithNothingStartedRepliesOnTheMainThread() {
        h.connectBluetooth();
        Replies replies = h.call("stopInventory", null);
        // With no inventory running, stop still replies success, and onMain records that the reply
        // came on the main thread.
        assertEquals(Arrays.asList("success true", true), Arrays.asList(replies.last(), replies.onMain.get(0)));
    }

    @Test
    public void streamedInventoryWithTidRssiAsciiAndBeep() {
        // Arguments are the EPC, a 12-byte TID, no user memory, and type 0.
        h.reader.addTag(hex("41424344"), hex("E28011052000AABBCCDD0011"), null, 0);
        h.connectBluetooth();
        Replies events = start("loop", false, "tid", true, "rssi", true, "epcAsASCII", true, "beep", true);
        PluginHarness.await(() -> events.values.size() > 1, 5000);
        // With epcAsASCII the EPC appears twice, as hex and then as text ("41424344" then "ABCD");
        // the simulated RSSI is -550.
        assertEquals("Source_0\tAnt0\t41424344\tABCD\tE28011052000AABBCCDD0011\t-550\t\t\t\t\t\t", events.values.get(1));
        // With beep on, at least one tone must reach the tone generator shadow.
        PluginHarness.await(() -> !ShadowToneGenerator.getPlayedTones().isEmpty(), 5000);

        // A second listener on the channel is refused while the first is active.
        Replies refused = h.listen(ASYNC, null);
        assertEquals("error 97 Async channel listener error Cannot start listening on the asyncChannel", refused.last());
        stop(events);
        // shutdown() ends the tone thread asynchronously.
        PluginHarness.await(() -> !h.plugin.inventoryTask.buzzer.isAlive(), 2000);
        h.cancel(ASYNC, null);
        // By the end, the refused listener has received that same refusal twice and nothing from
        // the running inventory.
        assertEquals(Arrays.asList(refused.last(), refused.last()), refused.all);
    }

    @Test
    public void triggeredCompactMaskedInventoryReportsTheButtonAndMatchingTags() throws Exception {
        h.reader.addTag(hex("3000000A"));
        h.reader.addTag(hex("3000000B"));
        h.connectBluetooth();
        // Mask "0B" at bit position 24 matches the fourth EPC byte, so 3000000B passes and
        // 3000000A never does.
        Replies events = start("loop", false, "trigger", true, "compact", true, "maskId", "0B", "maskPosition", 24);
        // The pause, then the idle main looper, must show no row beyond the start event while the
        // trigger is up.
        Thread.sleep(300);
        PluginHarness.idle();
        assertEquals(Arrays.asList(true), events.values);

        h.reader.pressTrigger();
        // More than four values means the start, the two press rows and at least two tag rows
        // before the release.
        PluginHarness.await(() -> events.values.size() > 4, 5000);
        h.reader.releaseTrigger();
        // The wait ends once the second-to-last value is a trigger row, which means the release
        // pair has arrived.
        PluginHarness.await(() -> EVENT_ROW.equals(events.values.get(events.values.size() - 2)), 5000);
        // A second pause and idle let any late row land before the count is taken.
        Thread.sleep(300);
        PluginHarness.idle();
        int rows = events.values.size();
        assertEquals(Arrays.asList(true, EVENT_ROW, EVENT_ROW), events.values.subList(0, 3));
        assertEquals(Arrays.asList(EVENT_ROW, EVENT_ROW), events.values.subList(rows - 2, rows));
        // Every row between the press pair and the release pair must be the masked tag, in compact
        // form: empty ASCII and TID columns and RSSI 0.
        for (Object row : events.values.subList(3, rows - 2)) {
            assertEquals("Source_0\tAnt0\t3000000B\t\t\t0\t\t\t\t\t\t", row);
        }
        stop(events);
    }

    @Test
    public void loopInventoryReadsSealSerialsSensorsPcAndXpc() throws Exception {
        SimTag seal = h.reader.addTag(hex("3000000B"), hex("E200680B"), null, 0);
        // The bytes placed in bank 1 of the seal tag give its row the 12345678 and SEALED values.
        seal.banks[1][64] = (byte) 0x80;
        System.arraycopy(hex("12345678"), 0, seal.banks[1], 0x42, 4);
        SimTag alarm = h.reader.addTag(hex("3000000C"), hex("E2012004"), null, 0);
        // Two user-memory bytes of each sensor tag give its row 1234 (the alarm tag) or 5678 (the
        // pattern tag).
        System.arraycopy(hex("1234"), 0, alarm.banks[3], 162, 2);
        SimTag patternA = h.reader.addTag(hex("300EFE2F94D01C05"), null, null, 0);
        System.arraycopy(hex("5678"), 0, patternA.banks[3], 408, 2);
        // The user memory of these two tags gives their rows 55.9 and 116.5_8192.
        h.reader.addTag(hex("3000000D"), hex("E203A001"), hex("000022000000000000009BAE0000"), 0);
        h.reader.addTag(hex("3000000E"), hex("E203A002"), hex("2000210000000000000000000000"), 0);
        h.connectBluetooth();
        // maxTIDWordsLength 2 caps each TID at two words, which is eight hex digits.
        Replies events = start("loop", true, "tid", true, "maxTIDWordsLength", 2, "rssi", true, "pc", true, "xpc", true,
                "searchESeal", true, "searchEvreTorSensor", true, "searchPassiveSensor", true);
        PluginHarness.await(() -> events.values.size() > 5, 5000);
        // The PC column is 1000 for the four-byte EPCs and 2000 for the eight-byte one, because a
        // Gen2 PC holds the EPC length in words in its top five bits (2 words gives 0x1000, 4
        // words gives 0x2000).
        assertEquals(Arrays.asList(
                "Source_0\tAnt0\t3000000B\t\tE200680B\t-550\t1000\t12345678\tSEALED\t\t\t",
                "Source_0\tAnt0\t3000000C\t\tE2012004\t-550\t1000\t00000000\tUNKNOWN\t1234\t\t",
                "Source_0\tAnt0\t300EFE2F94D01C05\t\tE2000001\t-550\t2000\t00000000\tUNKNOWN\t5678\t\t",
                "Source_0\tAnt0\t3000000D\t\tE203A001\t-550\t1000\t00000000\tUNKNOWN\t\t55.9\t",
                "Source_0\tAnt0\t3000000E\t\tE203A002\t-550\t1000\t00000000\tUNKNOWN\t\t116.5_8192\t"),
                events.values.subList(1, 6));

        // A read that fails with an error other than a communication one posts no rows.
        PluginHarness.await(() -> events.values.size() > 15, 5000);
        SimulatedReader.Source removed;
        // The source is removed under the reader's monitor so the change does not interleave with
        // the simulator's own access; reads then fail with an error that is not a communication
        // error.
        synchronized (h.reader) {
            removed = h.reader.sources.remove("Source_0");
        }
        Thread.sleep(300);
        PluginHarness.idle();
        // Two counts taken 300 ms apart must match: failed reads post nothing, yet the loop keeps
        // running until stop.
        int rows = events.values.size();
        Thread.sleep(300);
        PluginHarness.idle();
        assertEquals(rows, events.values.size());
        synchronized (h.reader) {
            // Putting the source back before stop leaves the reader as the test found it.
            h.reader.sources.put("Source_0", removed);
        }
        stop(events);
    }

    /** A TID of one word is too short to hold the seal's header: the seal state is UNKNOWN. */
    @Test
    public void sealSearchWithATidOfOneWord() {
        h.reader.addTag(hex("3000000B"), hex("E200680B"), null, 0);
        h.connectBluetooth();
        Replies events = start("loop", true, "tid", true, "maxTIDWordsLength", 1, "searchESeal", true);
        PluginHarness.await(() -> events.values.size() > 1, 5000);
        // With one TID word the row's TID is E200, and RSSI is 0 because rssi was not requested.
        assertEquals("Source_0\tAnt0\t3000000B\t\tE200\t0\t\t\tUNKNOWN\t\t\t", events.values.get(1));
        stop(events);
    }

    /** The tone thread keeps a signal and a shutdown that come as it goes to wait, and leaves finder mode. */
    @Test
    public void toneLoopSignalShutdownAndModeSwitch() throws Exception {
        ToneLoop finder = new ToneLoop(9, 90, 100);
        // Finder mode is set before start, so the thread's first wait is a timed sleep.
        finder.mode = ToneLoop.Mode.FINDER;
        finder.start();
        // Sleeping in finder mode, with no rate.
        PluginHarness.await(() -> finder.getState() == Thread.State.TIMED_WAITING, 2000);
        // Holding the lock stops the thread, back in counter mode, between its count check and its wait.
        synchronized (finder.lock) {
            finder.mode = ToneLoop.Mode.COUNTER;
            // BLOCKED shows the thread has woken and now waits for the lock the test holds, so the
            // signal below comes before it reaches its next wait.
            PluginHarness.await(() -> finder.getState() == Thread.State.BLOCKED, 2000);
            finder.signal();
        }
        // A signal sent at that point is still honoured, and exactly one tone plays.
        PluginHarness.await(() -> ShadowToneGenerator.getPlayedTones().size() == 1, 2000);
        ToneLoop counter = new ToneLoop(9, 90, 100);
        // Starting the thread while the test holds its lock makes it block at once, so shutdown
        // comes before its first wait.
        synchronized (counter.lock) {
            counter.start();
            PluginHarness.await(() -> counter.getState() == Thread.State.BLOCKED, 2000);
            counter.shutdown();
        }
        finder.shutdown();
        counter.join(2000);
        finder.join(2000);
        // Both threads must end within the joins, which shows neither missed its shutdown.
        assertEquals(Arrays.asList(false, false), Arrays.asList(counter.isAlive(), finder.isAlive()));
    }
}
