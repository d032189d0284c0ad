/*
 * Runs read, write, lock and kill on one simulated tag through the TagHandle for Source_0, with
 * and without an access password. assertStatus, which ReaderSettingsTest also uses, runs a call
 * that must throw RfidException and checks its message.
 */
package rfid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.BluetoothLink;
import sim.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class TagMemoryTest {
    static final byte[] EPC = {0x30, 0x08, 0x33, (byte) 0xB2, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x07};
    static final int ACCESS = 0x11223344;
    static final int KILL = 0x55667788;
    static final byte[] WORD = {(byte) 0xCA, (byte) 0xFE};

    RfidReader reader = new RfidReader();
    Tag tag;
    TagHandle source;

    @Before
    public void connect() throws Exception {
        SimulatedReader.switchOn().addTag(EPC);
        reader.connectBluetooth(BluetoothLink.socket());
        source = reader.getSource("Source_0");
        // The Tag is built directly from the EPC and its byte length, with no inventory first.
        tag = new Tag(EPC, (short) EPC.length, source, "Ant0");
    }

    @After
    public void disconnect() throws Exception {
        reader.disconnect();
    }

    @Test
    public void readWriteLockAndKillWithAndWithoutAccessPassword() throws Exception {
        // Writes two bytes at offset 2 of bank 3, so reading four bytes from offset 0 shows two
        // zeros before them.
        source.writeTagData(tag, (short) 3, (short) 2, (short) 2, WORD);
        assertArrayEquals(new byte[]{0, 0, (byte) 0xCA, (byte) 0xFE}, source.readTagData(tag, (short) 3, (short) 0, (short) 4));
        // The kill password, then the access password.
        source.writeTagData(tag, (short) 0, (short) 0, (short) 8, new byte[]{0x55, 0x66, 0x77, (byte) 0x88, 0x11, 0x22, 0x33, 0x44});

        // With an access password set, locking and writing locked memory need it.
        assertStatus(" Tag Locked", () -> source.lockTag(tag, 0x802));
        // Lock mask 0x802 succeeds only with ACCESS. Afterwards writes to bank 3 need ACCESS too,
        // while reads succeed with or without it.
        source.lockTag(tag, 0x802, ACCESS);
        assertStatus(" Tag Locked", () -> source.writeTagData(tag, (short) 3, (short) 0, (short) 2, WORD));
        source.writeTagData(tag, (short) 3, (short) 0, (short) 2, WORD, ACCESS);
        assertArrayEquals(WORD, source.readTagData(tag, (short) 3, (short) 0, (short) 2, ACCESS));
        assertArrayEquals(WORD, source.readTagData(tag, (short) 3, (short) 0, (short) 2));

        // A wrong kill password is refused. The right one removes the tag, so a later read finds
        // it absent.
        assertStatus(" Kill Tag Error", () -> source.killTag(tag, KILL + 1));
        source.killTag(tag, KILL);
        assertStatus(" Tag not present", () -> source.readTagData(tag, (short) 1, (short) 4, (short) 12));
    }

    interface Call {
        void run() throws RfidException;
    }

    static void assertStatus(String text, Call call) {
        try {
            call.run();
            // fail() throws AssertionError, which the RfidException catch does not take, so a call
            // that returns normally fails the test.
            fail();
        } catch (RfidException e) {
            assertEquals(text, e.message);
        }
    }
}
