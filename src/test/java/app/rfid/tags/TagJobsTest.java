/*
 * Runs the tag-memory jobs through the method channel against one simulated tag: reads, sparse
 * reads and writes, EPC programming, lock and kill. job builds the arguments every job shares, and
 * words builds the address-to-value maps that sparse writes send and return. The second test ends
 * with the tag killed, to show the reply each job gives once the tag no longer answers.
 */
package app.rfid.tags;

import static org.junit.Assert.assertEquals;
import static testing.PluginHarness.map;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.SimTag;
import testing.PluginHarness;

/** The tag-memory jobs of the plug-in's method channel against a tag in the simulated reader's field. */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {
    /**
     * The 12-byte EPC that the sensor tests also use to address their tag.
     */
    static final String EPC = "300833B2DDD9014000000001";

    final PluginHarness h = new PluginHarness();

    static HashMap<String, Object> job(String epc, String password, Object... more) {
        HashMap<String, Object> arguments = map(more);
        // These four keys are added last, so they override any keys of the same name in more.
        arguments.putAll(map("sourceIndex", 0, "antennaIndex", 0, "epc", epc, "password", password));
        return arguments;
    }

    static HashMap<Integer, String> words(Object... addressesAndValues) {
        HashMap<Integer, String> words = new HashMap<>();
        for (int i = 0; i < addressesAndValues.length; i += 2) {
            words.put((Integer) addressesAndValues[i], (String) addressesAndValues[i + 1]);
        }
        return words;
    }

    @Test
    public void readWriteAndProgramWithoutPassword() {
        SimTag tag = h.reader.addTag(ByteUtils.hexToBytes(EPC), null, ByteUtils.hexToBytes("000011112222333344445555"), 0);
        h.connectBluetooth();
        // Word addresses and lengths are doubled: words 2..4 are bytes 4..9, read two words a time.
        assertEquals(Arrays.asList("2222", "3333", "4444"), h.value("readTag",
                job(EPC, "", "bank", 3, "startAddress", 2, "length", 3, "wordsPerTime", 2)));
        // A sparse read of words 1 and 5 picks 1111 and 5555 out of the user bytes.
        assertEquals(Arrays.asList("1111", "5555"), h.value("readTagSparse",
                job(EPC, "", "bank", 3, "addresses", Arrays.asList(1, 5))));
        // User words 2 and 3 lie where the EPC lies in bank 1; the tag keeps its EPC.
        assertEquals(words(2, "CAFE", 3, "BEEF"), h.value("writeTagSparse",
                job(EPC, "", "bank", 3, "addressesValues", words(2, "CAFE", 3, "BEEF"))));
        assertEquals("00001111CAFEBEEF", ByteUtils.toHex(Arrays.copyOf(tag.banks[3], 8)));

        // Two words into the EPC from word 3: the second is addressed by the EPC the first made.
        String changed = "3008AAAABBBB014000000001";
        // EPC-bank word 2 is the first EPC word after CRC and PC, so word 3 (33B2) and word 4
        // (DDD9) become AAAA and BBBB.
        assertEquals(words(3, "AAAABBBB"), h.value("writeTagSparse",
                job(EPC, "", "bank", 1, "addressesValues", words(3, "AAAABBBB"))));
        assertEquals(changed, ByteUtils.toHex(tag.epc()));

        String newId = "E2000000000000000000000100000042";
        // The reply names the id the tag now carries.
        assertEquals(map("programmed", true, "currentId", newId), h.value("programTag", job(changed, "", "newId", newId)));
        assertEquals(newId, ByteUtils.toHex(tag.epc()));
        // Word 1 of bank 1 is the PC: the 16-byte id is 8 words, and 8 << 11 = 0x4000.
        assertEquals(Arrays.asList("4000"), h.value("readTag",
                job(newId, "", "bank", 1, "startAddress", 1, "length", 1, "wordsPerTime", 1)));
    }

    @Test
    public void passwordLockKillAndAbsentTag() {
        SimTag tag = h.reader.addTag(ByteUtils.hexToBytes(EPC), null, null, 0);
        // The kill password goes in bytes 0 to 3 of the reserved bank and the access password in
        // bytes 4 to 7.
        ByteBuffer.wrap(tag.banks[0]).putInt(0, 0x55667788).putInt(4, 0x11223344);
        h.connectBluetooth();
        // User memory (bank 4 of the lock targets) locked behind the access password.
        assertEquals(false, h.value("lockTag", job(EPC, "", "actionBank", 4, "action", 2)));
        assertEquals(true, h.value("lockTag", job(EPC, "11223344", "actionBank", 4, "action", 2)));
        // Once the memory is locked, a write without the password reports error for that address,
        // and the same write with the password succeeds.
        assertEquals(words(0, "error"), h.value("writeTagSparse",
                job(EPC, "", "bank", 3, "addressesValues", words(0, "CAFE"))));
        assertEquals(words(0, "CAFE"), h.value("writeTagSparse",
                job(EPC, "11223344", "bank", 3, "addressesValues", words(0, "CAFE"))));
        assertEquals(Arrays.asList("CAFE"), h.value("readTagSparse",
                job(EPC, "11223344", "bank", 3, "addresses", Arrays.asList(0))));

        // Kill fails with an empty password and succeeds with the kill password.
        assertEquals(false, h.value("killTag", job(EPC, "")));
        assertEquals(true, h.value("killTag", job(EPC, "55667788")));
        // The tag is gone: each job gives its reply for an error that is not a communication error.
        assertEquals(Arrays.asList("error", "error"), h.value("readTag",
                job(EPC, "", "bank", 3, "startAddress", 0, "length", 2, "wordsPerTime", 2)));
        assertEquals(Arrays.asList(""), h.value("readTagSparse", job(EPC, "", "bank", 3, "addresses", Arrays.asList(0, 1))));
        assertEquals(words(0, "error"), h.value("writeTagSparse",
                job(EPC, "", "bank", 3, "addressesValues", words(0, "CAFE"))));
        assertEquals(false, h.value("lockTag", job(EPC, "11223344", "actionBank", 4, "action", 0)));
        assertEquals(map("programmed", false, "currentId", "error"), h.value("programTag", job(EPC, "", "newId", "1234")));
    }
}
