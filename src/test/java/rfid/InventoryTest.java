/*
 * Runs RfidReader inventories against the simulated reader over a Bluetooth socket, with two tags
 * in the field, one of them carrying a TID. @Before connects and registers a listener that adds
 * every TagRecord from each event to a synchronized list, and @After disconnects. Tests cover
 * single-shot readTags with a mask, framed inventories started by startInventory and followed on
 * inventoryThread, end-of-abort detection and unsigned RSSI decoding.
 */
package rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.PluginHarness.await;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.BluetoothLink;
import sim.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    static final byte[] EPC_A = {0x30, 0x00, 0x00, 0x0A};
    static final byte[] EPC_B = {0x30, 0x00, 0x00, 0x0B};
    static final byte[] TID_A = {(byte) 0xE2, 0x00, 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, 0x01, 0x02, 0x03, 0x04};

    SimulatedReader sim;
    RfidReader reader = new RfidReader();
    /**
     * The listener may add while the test reads, so the list is synchronized and events() locks it
     * while iterating.
     */
    final List<TagRecord> records = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void connect() throws Exception {
        sim = SimulatedReader.switchOn();
        sim.addTag(EPC_A, TID_A, null, 0);
        sim.addTag(EPC_B);
        reader.connectBluetooth(BluetoothLink.socket());
        reader.addEventListener(event -> records.addAll(event.getTags()));
    }

    @After
    public void disconnect() throws Exception {
        reader.disconnect();
    }

    /**
     * Collects the channel value of each record whose EPC is the single byte 0, in arrival order.
     * These are the records the tests count as trigger events.
     */
    List<Integer> events() {
        List<Integer> codes = new ArrayList<>();
        synchronized (records) {
            for (TagRecord record : records) {
                if (Arrays.equals(record.getEpc(), new byte[]{0})) {
                    codes.add(record.channel);
                }
            }
        }
        return codes;
    }

    @Test
    public void readTagsSingleShotWithRssiAndTid() throws Exception {
        // With flags 0x11, tags carry the TID as user data, the RSSI the simulator gave them and
        // their read point.
        Tag[] tags = reader.readTags("Source_0", new byte[0], (short) 0, (short) 0, (short) 0x11);
        assertEquals(2, tags.length);
        assertArrayEquals(EPC_A, tags[0].getEpc());
        assertArrayEquals(TID_A, tags[0].getUserData());
        assertEquals(sim.field.get(0).rssi, tags[0].getRssiData());
        assertEquals("Ant0", tags[0].getReadPoint());

        // A 16-bit mask at bit 16 of the EPC selects one tag.
        tags = reader.readTags("Source_0", new byte[]{0x00, 0x0B}, (short) 16, (short) 16, (short) 0);
        // Bytes 2 and 3 are 00 0A in EPC_A but 00 0B in EPC_B, so only EPC_B matches.
        assertEquals(1, tags.length);
        assertArrayEquals(EPC_B, tags[0].getEpc());
    }

    @Test
    public void framedInventoryWithTriggerEventsThenStop() throws Exception {
        // Flags 0x27 start a framed inventory with trigger events; none arrive during the 300 ms
        // before the trigger is pressed.
        assertTrue(reader.startInventory("Source_0", new byte[0], (short) 0, (short) 0, (short) 0x27));
        Thread.sleep(300);
        assertTrue(events().isEmpty());
        sim.pressTrigger();
        await(() -> records.size() > 4, 5000);
        sim.releaseTrigger();
        await(() -> events().size() == 4, 5000);
        // Pressing and releasing the trigger yields four event codes in the order 8, 6, 7, 9, and
        // the third record is a tag record for EPC_A.
        assertEquals(Arrays.asList(8, 6, 7, 9), events());
        assertArrayEquals(EPC_A, records.get(2).getEpc());
        assertEquals("Source_0", records.get(2).getSource());

        reader.stopInventory();
        // stopInventory clears inventoryActive at once, but the thread ends afterwards, hence the
        // wait.
        assertFalse(reader.inventoryActive);
        await(() -> !reader.inventoryThread.isAlive(), 5000);
    }

    @Test
    public void oneRoundFramedInventoriesStartOneAfterAnother() throws Exception {
        // Each ends as soon as its round is read, at times before startInventory has returned.
        for (int i = 0; i < 100; i++) {
            // Flags 0x2 give one-round inventories; 100 repeats check that a thread ending before
            // startInventory returns never stops the next start.
            assertTrue(reader.startInventory("Source_0", new byte[0], (short) 0, (short) 0, (short) 0x2));
            await(() -> !reader.inventoryThread.isAlive(), 5000);
        }
    }

    @Test
    public void framedRecordWithIdTypeButNoTimestampData() throws Exception {
        // Flags 0x4006 produce records with an ID type but no timestamp data, and these must still
        // parse into EPC_A first.
        reader.startInventory("Source_0", new byte[0], (short) 0, (short) 0, (short) 0x4006);
        await(() -> records.size() >= 2, 5000);
        reader.stopInventory();
        assertArrayEquals(EPC_A, records.get(0).getEpc());
    }

    @Test
    public void disconnectStopsTheInventoryAndClosesTheLink() throws Exception {
        reader.startInventory("Source_0", new byte[0], (short) 0, (short) 0, (short) 0x6);
        await(() -> !records.isEmpty(), 5000);
        reader.disconnect();
        // disconnect clears connected, ends the inventory thread and closes the simulated
        // Bluetooth socket.
        assertFalse(reader.connected);
        await(() -> !reader.inventoryThread.isAlive(), 5000);
        assertFalse(BluetoothLink.socket().isConnected());
    }

    @Test
    public void abortEndSequenceRightAfterAZeroByte() throws Exception {
        RfidReader.SequenceDetector detector = new RfidReader.SequenceDetector(reader);
        // A read point AVP, whose string ends in a zero byte, then the reader's Status_OK.
        detector.scanBytes(new byte[]{0, 0, 0, 11, 0, 34, 'A', 'n', 't', '0', 0, 0, 0, 0, 8, 0, 2, 0, 0});
        // The zero that ends the read point string must not stop the status sequence after it from
        // being found.
        assertTrue(detector.isPatternFound());
    }

    @Test
    public void rssiBytesAreReadUnsigned() throws Exception {
        Tag tag = new Tag(EPC_A, MemoryBank.BANK_1, (short) 4, null, "Ant0", (short) 0, null, null, null,
                new byte[]{0x12, (byte) 0x80, 0x12, (byte) 0x80}, 0, null);
        // With 0x80 read as 128 rather than -128, the start RSSI is 0x128 (296) times 0.087, about
        // 25.752.
        assertEquals(0x128 * 0.087F, tag.getStartRssi(), 0.001);
    }
}
