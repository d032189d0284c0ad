/*
 * Checks RfidReader's configuration calls against the simulated reader over Bluetooth. They cover
 * identity, power, air link, regulation, antenna status, per-source settings and read points,
 * stray input bytes, and non-OK statuses. Every test starts only after the reader has confirmed an
 * abort within 2000 ms, and @After disconnects.
 */
package rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.BluetoothLink;
import sim.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {
    SimulatedReader sim;
    RfidReader reader = new RfidReader();

    @Before
    public void connect() throws Exception {
        sim = SimulatedReader.switchOn();
        reader.connectBluetooth(BluetoothLink.socket());
        // As the plug-in does after connecting: the reader confirms the abort, the handles restart.
        assertTrue(reader.abortAndWait(2000));
    }

    @After
    public void disconnect() throws Exception {
        reader.disconnect();
    }

    @Test
    public void identityAndFirmware() throws Exception {
        ReaderIdentity identity = reader.getReaderIdentity();
        assertEquals(sim.model, identity.getModel());
        assertEquals(sim.serial, identity.getSerial());
        assertEquals(sim.firmware, reader.getFirmwareVersion());
    }

    @Test
    public void powerAirLinkAndRegulationAreSetAndReadBack() throws Exception {
        reader.setTransmitPower(800);
        // Each setter is followed by its getter, so every value must survive a round trip through
        // the simulator.
        assertEquals(800, reader.getPower());
        reader.setAirLink(Opcode.PR_ASK_M4_TX40RX320);
        assertSame(Opcode.PR_ASK_M4_TX40RX320, reader.getAirLink());
        reader.setRegulation(Parameter.CHINA);
        // Regulation is compared by getValue, whereas the air link must come back as the very same
        // constant.
        assertEquals(Parameter.CHINA.getValue(), reader.getRegulation().getValue());
    }

    @Test
    public void antennaStates() throws Exception {
        // Simulator states 0, 1 and 2 on antennas 0 to 2 map to GOOD, POOR and STATE_2.
        sim.antennaStates[1] = 1;
        sim.antennaStates[2] = 2;
        assertSame(LockTarget.GOOD, reader.getReadPointStatus("Ant0"));
        assertSame(LockTarget.POOR, reader.getReadPointStatus("Ant1"));
        assertSame(LockTarget.STATE_2, reader.getReadPointStatus("Ant2"));
    }

    @Test
    public void sourceSettingsAndReadPoints() throws Exception {
        // All settings go to Source_1 and are read back through the same handle.
        TagHandle source = reader.getSource("Source_1");
        source.setQValue(7);
        source.setSession(Mode.SESSION_S2);
        source.setTarget(Mode.TARGET_B);
        source.setSelected(Mode.SELECTED_TRUE);
        source.setReadCycle(3);
        assertEquals(7, source.getQValue());
        assertSame(Mode.SESSION_S2, source.getSession());
        assertSame(Mode.TARGET_B, source.getTarget());
        assertSame(Mode.SELECTED_TRUE, source.getSelected());
        assertEquals(3, source.getReadCycle());

        // Ant2 starts outside Source_1; adding it and then removing it returns the source to that
        // state.
        assertFalse(source.hasReadPoint("Ant2"));
        source.addReadPoint("Ant2");
        assertTrue(source.hasReadPoint("Ant2"));
        source.removeReadPoint("Ant2");
        assertFalse(source.hasReadPoint("Ant2"));
    }

    @Test
    public void strayBytesBeforeAReplyAreSkipped() throws Exception {
        // A frame header, and within it a bare AVP, each with a negative length.
        sim.noise(new byte[]{0, 1, 1, 1, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0x80, 1});
        // The firmware reply after the noise must still be found and parsed.
        assertEquals(sim.firmware, reader.getFirmwareVersion());
    }

    @Test
    public void nonOkStatusBecomesRfidExceptionWithItsText() throws Exception {
        // assertStatus compares the exception text exactly, leading space included. A power of one
        // above maxPower is refused, and so is an unknown read point.
        TagMemoryTest.assertStatus(" Power value out of range", () -> reader.setTransmitPower(sim.maxPower + 1));
        TagMemoryTest.assertStatus(" Bad ReadPoint", () -> reader.getReadPointStatus("Ant9"));
        sim.busy = true;
        // With the simulator busy, even a valid power setting fails as a communication error.
        TagMemoryTest.assertStatus(" Communication Error", () -> reader.setTransmitPower(800));
    }
}
