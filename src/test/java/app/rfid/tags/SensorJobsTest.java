/*
 * Exercises the RT sensor jobs (info, sample info, samples, configuration store and load, reset,
 * start, stop) and the passive-sensor configuration against simulated tags of types 0, 1 and 2.
 * sensorTag writes one memory map for every type, so the same expected values serve all three;
 * assertDeviceInfo and the type 2 counters are where type 2 differs. The arguments reuse
 * TagJobsTest's job and add the type, and assertHas checks only the keys it is given. Locking
 * shows as lockBits on the tag, and a job that is refused without the password keeps retrying
 * until the cancel channel ends it.
 */
package app.rfid.tags;

import static app.rfid.tags.TagJobsTest.EPC;
import static app.rfid.tags.TagJobsTest.job;
import static org.junit.Assert.assertEquals;
import static testing.PluginHarness.map;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.SimTag;
import testing.PluginHarness;
import testing.Replies;

/** The sensor-tag jobs of the plug-in's method channel, and the cancel channel that ends them. */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {
    /**
     * The access password that sensorTag writes into bytes 4 to 7 of bank 0.
     */
    static final String PASSWORD = "11223344";

    final PluginHarness h = new PluginHarness();

    /** Places a sensor tag of the type, with the RT sensor map values the jobs read. */
    SimTag sensorTag(int type) {
        byte[] tid = new byte[20];
        // A 20-byte TID with 0x01020304 in bytes 16 to 19 and zeros elsewhere.
        ByteBuffer.wrap(tid).putInt(16, 0x01020304);
        SimTag tag = h.reader.addTag(ByteUtils.hexToBytes(EPC), tid, null, type);
        // Type 0 keeps the map in user memory (bank 3); the other types keep it in the tag's
        // store, which the type 1 test reaches through the mailbox.
        ByteBuffer map = ByteBuffer.wrap(type == 0 ? tag.banks[3] : tag.store);
        // FW 1.2, HW 3.4; status: humidity alarm, temperature alarm, memory alarm, battery 1.
        map.putInt(0x10, 0x01020304).putShort(0xA2, (short) 0x0815);
        // Bin 1 alarm and counter, type 2 counters, last T (-0.5), counter, shipping date 0x11234.
        map.putShort(0xAA, (short) 2).putShort(0xAE, (short) 7).putShort(0xC8, (short) 5).putShort(0xCA, (short) 6);
        map.putShort(0xCC, (short) 0x1FF0).putShort(0xCE, (short) 9).putShort(0xD4, (short) 0x1234).putShort(0xD6, (short) 1);
        // Samples 25.0 and -10.0 in both areas; the last whole 6-byte sample before 0x2114.
        map.putShort(0x114, (short) 0x0320).putShort(0x116, (short) 0x1EC0);
        map.putShort(0x1114, (short) 0x0320).putShort(0x1116, (short) 0x1EC0);
        // Sample index 1364 lands here: 0x114 + 1364 × 6 = 0x210C, and the next sample would end
        // at 0x2118, past 0x2114. The words at 0x210E and 0x2110 (2 and 1) form its timestamp,
        // read back as 65538 = 1 × 65536 + 2.
        map.putShort(0x210C, (short) 0x0320).putShort(0x210E, (short) 2).putShort(0x2110, (short) 1);
        ByteBuffer.wrap(tag.banks[0]).putInt(4, 0x11223344);
        return tag;
    }

    HashMap<String, Object> sensorJob(int type, String password, Object... more) {
        // The type is added after the job keys and travels with them.
        HashMap<String, Object> arguments = job(EPC, password, more);
        arguments.put("type", type);
        return arguments;
    }

    HashMap<String, Object> samples(int type, String password, boolean temperatureArea, boolean timestamps, int from, int count) {
        return sensorJob(type, password, "fromTemperatureArea", temperatureArea, "timestampEnabled", timestamps,
                "fromIndex", from, "samplesToRead", count);
    }

    HashMap<String, Object> configuration(int type, String password) {
        HashMap<String, Object> bins = map("0", map("upperLimit", -10, "sampleTime", 60, "threshold", 5, "enableSampleStore", true),
                "1", map("upperLimit", 70, "sampleTime", 30, "threshold", 65535, "enableSampleStore", false));
        return sensorJob(type, password, "configurationBins", bins, "configuration",
                map("samplingDelay", 300, "eta", 0x12345, "sensitivity", 1, "sampleTimestampStore", true));
    }

    /**
     * Only the listed keys are compared, and an expected null passes when the key is absent, as
     * humidityAlarm is for types 0 and 1.
     */
    static void assertHas(Object actual, Object... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            assertEquals((String) keysAndValues[i], keysAndValues[i + 1], ((Map<?, ?>) actual).get(keysAndValues[i]));
        }
    }

    /** Stores the configuration and reads it back: the values and the bin mask of the bins up to 70. */
    void configurationRoundTrip(int type, String password) {
        // The store replies false here; eta, sent as the int 0x12345, comes back from the load as
        // a long.
        assertEquals(false, h.value("storeRTSensorConfiguration", configuration(type, password)));
        assertHas(h.value("loadRTSensorConfiguration", sensorJob(type, password)), "samplingDelay", 300, "eta", 0x12345L,
                "sensitivity", 1, "sampleTimestampStore", true, "upperLimit_0", -10, "sampleTime_0", 60, "threshold_0", 5,
                "enableSampleStore_0", true, "upperLimit_1", 70, "threshold_1", 65535, "enableSampleStore_1", false);
    }

    void assertDeviceInfo(int type, String password) {
        // Type 2 reports a humidity alarm and a last temperature of 0.0, where types 0 and 1 read
        // -0.5 from 0xCC.
        assertHas(h.value("loadRTSensorInfo", sensorJob(type, password)), "FWRevision", "1.2", "HWRevision", "3.4",
                "batteryStatus", 1, "temperatureAlarm", true, "temperatureMemoryAlarm", true, "etaAlarm", false,
                "humidityAlarm", type == 2 ? true : null, "shippingDate", 0x11234L, "stopDate", 0L,
                "lastTemperatureSampleValue", type == 2 ? 0.0 : -0.5);
    }

    @Test
    public void type0WithAndWithoutPasswordAndCancel() {
        SimTag tag = sensorTag(0);
        // lockBits 2 locks user memory: reads still work without the password, but the
        // configuration store does not.
        tag.lockBits = 2;
        h.connectBluetooth();
        assertDeviceInfo(0, "");
        assertHas(h.value("readRTSensorSamplesInfo", sensorJob(0, "")), "status", 1, "sampleCounterT", 9,
                "bin_alarm_0", false, "bin_alarm_1", true, "bin_counter_1", 7);
        // Two samples from index 0 without timestamps come back as the 25.0 and -10.0 placed at
        // 0x114 and 0x116.
        assertEquals(Arrays.asList(25.0f, -10.0f), h.value("readRTSensorSamples", samples(0, "", true, false, 0, 2)));
        // A read past the end of the area: the last sample read, then the end marker pair.
        assertEquals(Arrays.asList(65538, 25.0f, 0, 1000f), h.value("readRTSensorSamples", samples(0, "", true, true, 1364, 2)));

        // User memory is locked: without the password the write retries until the cancel channel ends it.
        Replies replies = h.send(PluginHarness.METHODS, "storeRTSensorConfiguration", configuration(0, ""));
        // Each poll sends another cancel, until the store has replied; the store's only reply is
        // then success true, with no error.
        PluginHarness.await(() -> h.call("caenrfidapi_plugin_cancel_operation", "cancel", null).size() > 0
                && replies.size() > 0, 5000);
        assertEquals("[success true]", replies.all.toString());
        // With the password, the store and the load work on the locked memory.
        configurationRoundTrip(0, PASSWORD);

        assertEquals(false, h.value("resetRTSensor", sensorJob(0, PASSWORD)));
        // Reset leaves the bits of byte 0x15 under mask 0x0D at 0x09, start sets bit 0x04, and
        // stop brings them back to 0x09.
        assertEquals(0x09, tag.banks[3][0x15] & 0x0D);
        assertEquals(false, h.value("startRTSensor", sensorJob(0, PASSWORD)));
        assertEquals(0x04, tag.banks[3][0x15] & 0x04);
        assertEquals(false, h.value("stopRTSensor", sensorJob(0, PASSWORD)));
        assertEquals(0x09, tag.banks[3][0x15] & 0x0D);
    }

    @Test
    public void type1ThroughTheMailbox() {
        sensorTag(1);
        h.connectBluetooth();
        assertDeviceInfo(1, "");
        assertHas(h.value("readRTSensorSamplesInfo", sensorJob(1, "")), "status", 1, "sampleCounterT", 9, "bin_counter_1", 7);
        assertEquals(Arrays.asList(25.0f, -10.0f), h.value("readRTSensorSamples", samples(1, "", true, false, 0, 2)));
        assertEquals(Arrays.asList(65538, 25.0f, 0, 1000f), h.value("readRTSensorSamples", samples(1, "", true, true, 1364, 2)));
        configurationRoundTrip(1, "");
        // A read with the password locks user memory; a store with the password opens it again.
        assertDeviceInfo(1, PASSWORD);
        configurationRoundTrip(1, PASSWORD);
    }

    @Test
    public void type2WithPassword() {
        SimTag tag = sensorTag(2);
        h.connectBluetooth();
        assertDeviceInfo(2, PASSWORD);
        // Reading with the password locks user memory again: the mailbox then needs the password too.
        assertEquals(2, tag.lockBits);
        configurationRoundTrip(2, PASSWORD);
        // Type 2 keeps separate counters, 5 from 0xC8 and 6 from 0xCA, where types 0 and 1 report
        // 9 from 0xCE.
        assertHas(h.value("readRTSensorSamplesInfo", sensorJob(2, PASSWORD)), "status", 1, "sampleCounterT", 5,
                "sampleCounterH", 6, "bin_counter_1", 7);
        // fromTemperatureArea false reads the other area, which holds the same two samples at
        // 0x1114.
        assertEquals(Arrays.asList(25.0f, -10.0f), h.value("readRTSensorSamples", samples(2, PASSWORD, false, false, 0, 2)));
    }

    @Test
    public void passiveSensorConfiguration() {
        SimTag tag = h.reader.addTag(ByteUtils.hexToBytes(EPC), null, null, 0);
        // Channel settings with gain 70 (0x800) and mode 1.
        tag.banks[1][28] = 0x08;
        tag.banks[1][29] = 0x01;
        h.connectBluetooth();
        // user5 and user6 come back as shorts.
        assertEquals(map("channelGain", 70, "conversions", 1, "adc_ref", 1, "user5", (short) 0, "user6", (short) 0),
                h.value("loadAsygnPassiveSensorConfiguration", job(EPC, "")));
        // Unlike the RT sensor jobs, this configure job replies true.
        assertEquals(true, h.value("configureAsygnPassiveSensor", job(EPC, "", "conversions", 4, "channelGain", 10,
                "adc_ref", 0, "user5", 0x1234, "user6", 70000)));
        // user6 70000 does not fit in 16 bits and comes back as 70000 − 65536 = 4464; user5 0x1234
        // comes back unchanged.
        assertEquals(map("channelGain", 10, "conversions", 4, "adc_ref", 0, "user5", (short) 0x1234, "user6", (short) 4464),
                h.value("loadAsygnPassiveSensorConfiguration", job(EPC, "")));
    }
}
