/*
 * Runs one RFID inventory session on a worker thread and posts each tag as a tab-separated line to
 * the listener on the main thread. configure must be called first: it reads the options map and
 * builds the option flags, and it does nothing while a session is running. run() posts true, then
 * either polls batches through processTags or registers for reader events and blocks on
 * resumeSignal. It restores the reader's settings and posts false at the end. processTags keeps
 * four caches keyed by EPC hex (TID memory, seal state, secondary serial, sensor value) so that
 * one-shot modes skip repeated reads.
 */
package app.reader;

import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import app.rfid.tags.ByteUtils;
import app.rfid.tags.SealStatus;
import app.rfid.tags.SealVerifier;
import app.rfid.tags.SensorAccess;
import app.rfid.tags.SensorReader;
import app.rfid.tags.ToneLoop;
import events.AsyncEvents;
import rfid.Mode;
import rfid.RfidException;
import rfid.RfidReader;
import rfid.Tag;
import rfid.TagEvent;
import rfid.TagEventListener;
import rfid.TagHandle;
import rfid.TagRecord;

/**
 * Runs one inventory session on the reader in one of two modes. With loop set, it polls
 * readTags repeatedly and handles each batch in processTags. Otherwise the reader pushes
 * tags to onTagsReported and run() waits until stop().
 */
public class InventoryTask implements Runnable, TagEventListener {

    /**
     * Receives every result and error, and only from runnables posted to the main looper, so
     * setListener must be called before run.
     */
    public AsyncEvents.ErrorCallback listener;

    /**
     * Chooses the mode in run and decides which option bits configure adds; configure and run
     * unbox it directly, so the map must contain "loop".
     */
    public Boolean loop;
    public Boolean trigger;
    public Boolean epcAsAscii;
    public Boolean compactMode;
    public Boolean tidMode;
    public Boolean rssiMode;
    public Boolean pcMode;
    public Boolean xpcMode;

    public Boolean beep;

    public String source;

    public RfidReader reader;
    public byte[] maskId;
    public Integer maskPosition;

    /**
     * Option bit mask rebuilt from zero by each configure and passed unchanged to readTags or
     * startInventory; each bit is added at most once, so the sum equals an OR.
     */
    public short flags;

    /**
     * When eSealOneShot is set, a cache hit reuses the stored seal state instead of reading the
     * seal again.
     */
    public Boolean searchESeal;
    public Boolean eSealOneShot;

    /**
     * These map to processTags' searchRfidSensor and searchSensor parameters; sensorOneShot limits
     * both kinds of read to once per EPC.
     */
    public Boolean searchEvreTorSensor;
    public Boolean searchPassiveSensor;
    public Boolean sensorOneShot;

    /**
     * A new instance is created and started by each run and shut down at its end; signal() is
     * called once per output line when beep is set.
     */
    public ToneLoop buzzer;

    /**
     * Atomic because stop() runs on another thread; running also makes configure a no-op while a
     * session is active.
     */
    public AtomicBoolean stopped = new AtomicBoolean(false);
    public AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Becomes true only when configure succeeds in setting the TID length on the source;
     * processTags reads TID memory only if this and tidMode are both true.
     */
    public Boolean tidEnabled = false;
    /**
     * Holds twice the "maxTIDWordsLength" option (6 becomes 12) and is the length used for
     * setTidLength and for every TID read.
     */
    public Short maxTidWordsLength;

    /**
     * When non-null, run switches to addressed reads with this password; it is also passed to
     * every seal and sensor read.
     */
    public Integer accessPassword;

    /**
     * Starts with no permits, so listener-mode run blocks in acquire until stop() releases one.
     */
    public Semaphore resumeSignal = new Semaphore(0);

    /**
     * One builder shared by onTagsReported and processTags; it is cleared before each line and
     * turned into a new String before posting.
     */
    public StringBuilder outputBuilder = new StringBuilder(200);

    /**
     * EPC hex to TID memory hex. Only successful reads are stored, so a failed read ("N/A") is
     * retried on the next pass.
     */
    public HashMap<String, String> readCache = new HashMap<>(1000);

    /**
     * EPC hex to last seal state. A fresh TID read stores any result, while the cache-hit path
     * stores only results that are not error or overpower states.
     */
    public HashMap<String, String> sealStateCache = new HashMap<>(1000);

    /**
     * EPC hex to serial from SealVerifier; its value is shown for a tag even on passes that
     * perform no new read.
     */
    public HashMap<String, String> secondaryCache = new HashMap<>(1000);


    /**
     * EPC hex to formatted measurement text, including "N/A", so a failed reading is not retried
     * under one-shot.
     */
    public HashMap<String, String> sensorValueCache = new HashMap<>(1000);

    /**
     * Keeps at most one decimal and drops a trailing zero: 21.46 gives "21.5", 3.0 gives "3".
     */
    public final static DecimalFormat temperatureFormat = new DecimalFormat("###.#");

    /**
     * Fallback passed to readMeasurements; a first value equal to Double.MIN_VALUE (the smallest
     * positive double) is how processTags recognises a failed reading.
     */
    public final SensorReader.Reading nullSensorValue = new SensorReader.Reading(Double.MIN_VALUE, Double.MIN_VALUE);


    // ---------- helpers ----------

    private void deliverResult(Object result) {
        // Runs only inside runnables posted by postToMain, so the listener is called on the main
        // thread.
        this.listener.sendResult(result);
    }

    /**
     * Spreads the enum's code, message and description into the three-argument error callback.
     */
    private void deliverError(RfidError error) {
        this.listener.sendError(error.getCode(), error.getMessage(), error.getDescription());
    }





    /**
     * Listener-mode callback. It writes source, read point, EPC hex, optional ASCII EPC, TID,
     * RSSI, sensor data and user memory, then four empty fields, so each line has twelve fields
     * like those from processTags.
     */
    @Override
    public void onTagsReported(TagEvent tagEvent) {

        outputBuilder.setLength(0);
        // Only the first record of each event is turned into a line.
        TagRecord tagRecord = tagEvent.getTags().get(0);

        // Null byte arrays become empty strings so that the field count stays fixed.
        String sensorValue = tagRecord.getSensorData() == null ? "" : ByteUtils.toHex(tagRecord.getSensorData());
        String memoryValue = tagRecord.getUserMemory() == null ? "" : ByteUtils.toHex(tagRecord.getUserMemory());
        String tidValue    = tagRecord.getTid() == null ? "" : ByteUtils.toHex(tagRecord.getTid());

        outputBuilder.append(tagRecord.getSource()).append("\t")
                .append(tagRecord.getReadPoint()).append("\t")
                .append(ByteUtils.toHex(tagRecord.getEpc())).append("\t")
                .append(epcAsAscii ? ByteUtils.toAscii(tagRecord.getEpc()) : "").append("\t")
                .append(tidValue).append("\t")
                .append(tagRecord.getRssi()).append("\t")
                .append(sensorValue).append("\t")
                .append(memoryValue).append("\t")
                .append("").append("\t")
                .append("").append("\t")
                .append("").append("\t")
                .append("");

        if (beep) {
            this.buzzer.signal();
        }
        // toString copies the text before posting, so clearing the builder for the next tag does
        // not change what the listener receives.
        postToMain(outputBuilder.toString());
    }

    /**
     * Returns null both for a missing key and when the lookup throws NullPointerException, for
     * example on a null map; callers cast the result to the expected wrapper type.
     */
    public final Object getMapValue(String key, Map map) {
        try {
            return map.get(key);
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Each call posts to a new main-looper Handler, so delivery is asynchronous and keeps posting
     * order.
     */
    public void postToMain(Object data) {
        new Handler(Looper.getMainLooper()).post(() -> this.deliverResult(data));
    }


    public void reportError(RfidError error) {
        new Handler(Looper.getMainLooper()).post(() -> this.deliverError(error));
    }

    /**
     * Iterates tags and performs seal/sensor reading with per-mode one-shot caching.
     */
    public void processTags(
            AsyncEvents.ErrorCallback callback, Tag[] tags, boolean tidMode, boolean tidAddressed, boolean useWithRSSI, boolean useWithXPC, boolean useWithPC, boolean searchSealStatus, boolean oneShotSeal, boolean searchRfidSensor, boolean searchSensor, boolean oneShotSensor
    ) {
        // A null batch produces no output; run leaves tags null after a read error that is not a
        // communication error.
        if (tags != null) {
            for (Tag tag : tags) {
                // A null value means no successful TID read for this EPC yet, which selects the
                // read branch below.
                String memory = readCache.get(ByteUtils.toHex(tag.getEpc()));

                boolean didSecondaryRead = false;
                // Starting from the cached serial and measurement lets a line show earlier values
                // even when this pass reads nothing.
                String secondarySerial = secondaryCache.get(ByteUtils.toHex(tag.getEpc()));

                String sealState = SealStatus.UNKNOWN.name();


                String measurementValue = sensorValueCache.get(ByteUtils.toHex(tag.getEpc()));
                // Pattern A or B tags get readSecondarySerial before any TID work.
                // didSecondaryRead then keeps the alarm-frame readSerial path from running for the
                // same tag in this pass.
                if (searchRfidSensor && (SealVerifier.isPatternA(tag) || SealVerifier.isPatternB(tag))) {
                    didSecondaryRead = true;
                    // With one-shot, the serial is read once per EPC per session; without it,
                    // every pass reads it again and overwrites the cache.
                    if (oneShotSensor) {
                        secondarySerial = secondaryCache.get(ByteUtils.toHex(tag.getEpc()));
                        if (secondarySerial != null) {
                        } else {
                            secondarySerial = SealVerifier.readSecondarySerial(tag, tidAddressed, accessPassword);
                            secondaryCache.put(ByteUtils.toHex(tag.getEpc()), secondarySerial);
                        }
                    } else {
                        secondarySerial = SealVerifier.readSecondarySerial(tag, tidAddressed, accessPassword);
                        secondaryCache.put(ByteUtils.toHex(tag.getEpc()), secondarySerial);
                    }
                }



                // NO CACHE: read memory, then optionally seal/sensor
                if (memory == null) {
                    // Without TID reading enabled, memory stays null and no seal or sensor work is
                    // done for an uncached tag.
                    if (tidEnabled && tidMode) {
                        try {
                            byte[] memoryBytes = null;
                            // An access password, indicated by tidAddressed, selects the addressed
                            // read variant.
                            if (tidAddressed) {
                                memoryBytes = SensorAccess.readWithRetryAddressed(tag, (short) Tag.BankType.TID.getId(), (short) 0, this.maxTidWordsLength, accessPassword);
                            } else {
                                memoryBytes = SensorAccess.readWithRetry(tag, (short) Tag.BankType.TID.getId(), (short) 0, this.maxTidWordsLength);
                            }
                            // read error
                            if (memoryBytes == null) {
                                // A failed read marks seal and sensor as errors only when those
                                // searches are active. "N/A" is not cached, so the next pass
                                // retries the read.
                                if (searchSealStatus)
                                    sealState = SealStatus.ERROR_READING_SEAL.name();
                                if (searchSensor)
                                    measurementValue = "ERROR_READING_SENSOR";
                                memory = "N/A";
                            }

                            // read ok
                            else {

                                // read ok -> store in cache
                                memory = ByteUtils.toHex(memoryBytes);
                                // Once stored, later passes for this EPC take the cache-hit branch
                                // and skip the TID read.
                                readCache.put(ByteUtils.toHex(tag.getEpc()), memory);

                                // read ok -> eseal check
                                if (searchSealStatus) {
                                    // Seal state is read only when the EPC and TID header match,
                                    // and the result is cached whatever it is.
                                    if (SealStatus.matchesHeader(tag.getEpc(), memoryBytes)) {
                                        sealState = SealStatus.readStatus(tag, false).toString();
                                        this.sealStateCache.put(ByteUtils.toHex(tag.getEpc()), sealState);
                                    } else {
                                        sealState = SealStatus.UNKNOWN.name();
                                    }
                                }

                                // read ok -> sensor check
                                if (searchRfidSensor && !didSecondaryRead && SealVerifier.isAlarmFrame(memoryBytes)) {
                                    // For alarm frames, readSerial is used instead of
                                    // readSecondarySerial, with the same one-shot rule as above.
                                    if (oneShotSensor) {
                                        secondarySerial = secondaryCache.get(ByteUtils.toHex(tag.getEpc()));
                                        if (secondarySerial != null) {
                                        } else {
                                            secondarySerial = SealVerifier.readSerial(tag, tidAddressed, accessPassword);
                                            secondaryCache.put(ByteUtils.toHex(tag.getEpc()), secondarySerial);
                                        }
                                    } else {
                                        secondarySerial = SealVerifier.readSerial(tag, tidAddressed, accessPassword);
                                        secondaryCache.put(ByteUtils.toHex(tag.getEpc()), secondarySerial);
                                    }
                                }


                                // The measurement type is derived from the TID bytes, and only
                                // known sensor tags are read.
                                if (searchSensor && SensorReader.isKnownTag(memoryBytes)) {

                                    SensorReader.Measurement measurementType = SensorReader.Measurement.fromBytes(memoryBytes);

                                    if (oneShotSensor) {
                                        measurementValue = sensorValueCache.get(ByteUtils.toHex(tag.getEpc()));
                                        if (measurementValue != null) {
                                        } else {

                                            // temperature gives one formatted number;
                                            // temperatureAndStrain joins two with "_" (21.46 and
                                            // 3.0 give "21.5_3"). A failed reading gives "N/A",
                                            // which is cached too.
                                            double[] measurements = SensorReader.readMeasurements(tag, accessPassword, measurementType, nullSensorValue);
                                            if (measurements[0] == Double.MIN_VALUE) {
                                                measurementValue = "N/A";
                                            } else {
                                                switch (measurementType) {
                                                    case temperature:
                                                        measurementValue = temperatureFormat.format(measurements[0]);
                                                        break;
                                                    case temperatureAndStrain:
                                                        measurementValue = temperatureFormat.format(measurements[0]) + "_" + temperatureFormat.format(measurements[1]);
                                                        break;
                                                }
                                            }
                                            sensorValueCache.put(ByteUtils.toHex(tag.getEpc()), measurementValue);
                                        }
                                    } else {
                                        double[] measurements = SensorReader.readMeasurements(tag, accessPassword, measurementType, nullSensorValue);
                                        if (measurements[0] == Double.MIN_VALUE) {
                                            measurementValue = "N/A";
                                        } else {
                                            switch (measurementType) {
                                                case temperature:
                                                    measurementValue = temperatureFormat.format(measurements[0]);
                                                    break;
                                                case temperatureAndStrain:
                                                    measurementValue = temperatureFormat.format(measurements[0]) + "_" + temperatureFormat.format(measurements[1]);
                                                    break;
                                            }
                                        }
                                        sensorValueCache.put(ByteUtils.toHex(tag.getEpc()), measurementValue);
                                    }
                                }
                            }
                        } catch (RfidException e) {
                            // A reader failure ends the session after this batch: the error is
                            // reported, stopped is set and no line is produced for this tag, but
                            // the rest of the batch is still processed.
                            this.reportError(RfidError.RFID_COMM_ERROR);
                            this.stopped.set(true);
                            continue;
                        }
                    }
                }

                // CACHE HIT: try to process eseal and sensor from cached memory
                else {
                    // get eseal status
                    if (searchSealStatus) {

                        // The cache-hit branch decodes the cached hex back to bytes for the header
                        // check.
                        if (SealStatus.matchesHeader(tag.getEpc(), ByteUtils.hexToBytes(memory))) {
                            // One-shot takes the stored state without any air access; otherwise
                            // the state is read on every pass.
                            if (oneShotSeal) {
                                sealState = sealStateCache.get(ByteUtils.toHex(tag.getEpc()));
                            } else {
                                sealState = SealStatus.readStatus(tag, false).toString();

                                Log.d("MyoTAG", "CAZ" + "  " + "2" + " "
                                        + "DetectedTag" + " (count: " + 1 + ")->["
                                        + "Source_0" + ", " + "Ant" + 0 + ", " + ByteUtils.toHex(tag.getEpc()) + ", " + 0 + " dBm, "
                                        + "E200680B"
                                        + ", " + "" + ", " + "" + ", " + " " + sealState.intern());

                                // ERROR_READING_SEAL and RF_OVERPOWER do not replace the cache,
                                // and the last stored state is shown instead, so a transient
                                // failure keeps the previous state visible.
                                if (sealState.equals(SealStatus.ERROR_READING_SEAL.name()) || sealState.equals(SealStatus.RF_OVERPOWER.name())) {
                                    sealState = sealStateCache.get(ByteUtils.toHex(tag.getEpc()));

                                } else {
                                    sealStateCache.put(ByteUtils.toHex(tag.getEpc()), sealState);


                                }
                            }
                        } else {
                            sealState = SealStatus.UNKNOWN.name();
                        }
                    }

                    if (searchRfidSensor && !didSecondaryRead && SealVerifier.isAlarmFrame(ByteUtils.hexToBytes(memory))) {
                        // Same serial logic as in the fresh-read branch, but checked against the
                        // cached memory.
                        if (oneShotSensor) {
                            secondarySerial = secondaryCache.get(ByteUtils.toHex(tag.getEpc()));
                            if (secondarySerial != null) {
                            } else {
                                secondarySerial = SealVerifier.readSerial(tag, tidAddressed, accessPassword);
                                secondaryCache.put(ByteUtils.toHex(tag.getEpc()), secondarySerial);
                            }
                        } else {
                            secondarySerial = SealVerifier.readSerial(tag, tidAddressed, accessPassword);
                            secondaryCache.put(ByteUtils.toHex(tag.getEpc()), secondarySerial);
                        }
                    }

                    // get sensor value
                    if (searchSensor && SensorReader.isKnownTag(ByteUtils.hexToBytes(memory))) {

                        // Same measurement handling as the fresh-read branch, with the type taken
                        // from the cached memory.
                        SensorReader.Measurement measurementType = SensorReader.Measurement.fromBytes(ByteUtils.hexToBytes(memory));
                        if (oneShotSensor) {
                            measurementValue = sensorValueCache.get(ByteUtils.toHex(tag.getEpc()));
                            if (measurementValue != null) {
                            } else {

                                double[] measurements = SensorReader.readMeasurements(tag, accessPassword, measurementType, nullSensorValue);
                                if (measurements[0] == Double.MIN_VALUE) {
                                    measurementValue = "N/A";
                                } else {
                                    switch (measurementType) {
                                        case temperature:
                                            measurementValue = temperatureFormat.format(measurements[0]);
                                            break;
                                        case temperatureAndStrain:
                                            measurementValue = temperatureFormat.format(measurements[0]) + "_" + temperatureFormat.format(measurements[1]);
                                            break;
                                    }
                                }
                                sensorValueCache.put(ByteUtils.toHex(tag.getEpc()), measurementValue);
                            }
                        } else {

                            double[] measurements = SensorReader.readMeasurements(tag, accessPassword, measurementType, nullSensorValue);
                            if (measurements[0] == Double.MIN_VALUE) {
                                measurementValue = "N/A";
                            } else {
                                switch (measurementType) {
                                    case temperature:
                                        measurementValue = temperatureFormat.format(measurements[0]);
                                        break;
                                    case temperatureAndStrain:
                                        measurementValue = temperatureFormat.format(measurements[0]) + "_" + temperatureFormat.format(measurements[1]);
                                        break;
                                }
                            }
                            sensorValueCache.put(ByteUtils.toHex(tag.getEpc()), measurementValue);
                        }
                    }
                }

                // sending data
                outputBuilder.setLength(0);
                // Sensor data and TID fields come from the tag object itself, not from the TID
                // read above.
                String sensorValue = tag.getSensorData() == null ? "" : ByteUtils.toHex(tag.getSensorData());
                String tidValue = tag.getTid() == null ? "" : ByteUtils.toHex(tag.getTid());

                // Fields in order: handle id, read point, EPC hex, ASCII EPC or empty, TID memory,
                // channel, sensor data, TID, seal state, serial, measurement, and one trailing
                // empty field.
                outputBuilder.append(tag.getTagHandle().getId()).append("\t").append(tag.getReadPoint()).append("\t").append(ByteUtils.toHex(tag.getEpc())).append("\t").append(epcAsAscii ? ByteUtils.toAscii(tag.getEpc()) : "").append("\t").append(memory).append("\t").append(tag.getChannel()).append("\t").append(sensorValue).append("\t").append(tidValue).append("\t").append(sealState).append("\t").append(secondarySerial == null ? "" : secondarySerial).append("\t").append(measurementValue == null ? "" : measurementValue).append("\t").append("");
                if (beep) {
                    this.buzzer.signal();
                }
                postToMain(outputBuilder.toString());
            }
        }
    }

    /**
     * Must be called before run, since every result and error goes through this listener.
     */
    public void setListener(AsyncEvents.ErrorCallback listener) {
        this.listener = listener;
    }

    public void configure(RfidReader reader, Map<String, Object> map) throws RfidException {
        // A call during a session is silently ignored, so the running session keeps its options.
        if (this.running.get()) {
            return;
        }
        // Clears a stop left from the previous session so that the next run does not end
        // immediately.
        this.stopped.set(false);
        this.reader = reader;
        // The cast requires the caller to pass a HashMap instance.
        HashMap<String, Object> params = (HashMap<String, Object>) map;
        this.source = (String) params.get("source");
        this.flags = 0;
        this.maskId = ByteUtils.hexToBytes((String) params.get("maskId"));
        // Needed whenever maskId is non-empty, because run calls shortValue on it.
        this.maskPosition = (Integer) this.getMapValue("maskPosition", params);
        this.compactMode = (Boolean) this.getMapValue("compact", params);
        this.trigger = (Boolean) this.getMapValue("trigger", params);
        this.loop = (Boolean) this.getMapValue("loop", params);
        this.tidMode = (Boolean) this.getMapValue("tid", params);
        this.epcAsAscii = (Boolean) this.getMapValue("epcAsASCII", params);
        this.beep = (Boolean) this.getMapValue("beep", params);
        this.searchESeal = (Boolean) this.getMapValue("searchESeal", params);
        this.eSealOneShot = (Boolean) this.getMapValue("eSealOneShot", params);
        this.searchEvreTorSensor = (Boolean) this.getMapValue("searchEvreTorSensor", params);
        this.searchPassiveSensor = (Boolean) this.getMapValue("searchPassiveSensor", params);
        this.sensorOneShot = (Boolean) this.getMapValue("sensorOneShot", params);
        if (this.trigger != null) {
            // Event trigger and compact bits are added only in listener mode.
            if (this.trigger && !this.loop) {
                this.flags += TagHandle.InventoryOption.EVENT_TRIGGER.getBit();
            }
        }
        if (this.compactMode != null) {
            if (this.compactMode && !this.loop) {
                this.flags += TagHandle.InventoryOption.COMPACT.getBit();
                Log.i(InventoryTask.class.getName(), "Compact added");
            }
        }
        if (!this.loop) {
            // Listener mode always adds FRAMED and CONTINUOS. For example, compact plus rssi there
            // gives COMPACT, FRAMED, CONTINUOS and RSSI.
            this.flags += TagHandle.InventoryOption.FRAMED.getBit();
            this.flags += TagHandle.InventoryOption.CONTINUOS.getBit();
        }
        // PC
        this.pcMode = (Boolean) this.getMapValue("pc", params);
        if (this.pcMode != null) {
            // PC, XPC and RSSI bits apply in both modes.
            this.flags += this.pcMode ? TagHandle.InventoryOption.PC.getBit() : 0;
        }
        // XPC
        this.xpcMode = (Boolean) this.getMapValue("xpc", params);
        if (this.xpcMode != null) {
            this.flags += this.xpcMode ? TagHandle.InventoryOption.XPC.getBit() : 0;
        }
        // RSSI
        this.rssiMode = (Boolean) this.getMapValue("rssi", params);
        if (this.rssiMode != null) {
            this.flags += this.rssiMode ? TagHandle.InventoryOption.RSSI.getBit() : 0;
        }
        //TIDMODE
        if (this.tidMode != null && !this.loop) {
            // The TID_READING bit is listener-only; loop mode reads TID itself in processTags.
            this.flags += this.tidMode ? TagHandle.InventoryOption.TID_READING.getBit() : 0;
        }
        // The option must be present as an Integer. It is then doubled, so 6 becomes 12.
        this.maxTidWordsLength = ((Integer) this.getMapValue("maxTIDWordsLength", params)).shortValue();
        this.maxTidWordsLength = (short) (2 * this.maxTidWordsLength);
        this.accessPassword = (Integer) this.getMapValue("accessPassword", params);
        if (this.tidMode != null && this.tidMode && this.maxTidWordsLength != null) {

            try {
                // Success enables TID reads in processTags.
                this.reader.getSource(this.source).setTidLength(maxTidWordsLength);
                //enable tid memory read
                this.tidEnabled = true;
            } catch (RfidException rfiderror) {
                // Communication errors propagate to the caller; any other error only leaves TID
                // reading disabled.
                if (rfiderror.describe().contains("Communication")) {
                    throw rfiderror;
                } else {
                    this.tidEnabled = false;
                }
            }
        }

    }

    public void stop() {
        // Loop mode sees the flag at its next check, after the current batch's processTags has
        // finished.
        this.stopped.set(true);
        // Loop mode polls the flag, so only listener mode needs the permit; loop is null before
        // the first configure.
        if (Boolean.FALSE.equals(this.loop)) this.resumeSignal.release();
    }

    /**
     * Each call makes one full session: options are normalised, true is posted, the chosen mode
     * runs until stopped, the reader is restored, and false is posted.
     */
    @Override
    public void run() {
        // Normalize mask and flags
        this.maskId = (this.maskId != null) ? this.maskId : new byte[0];
        // Unset options count as false; loop is not normalised and is unboxed below.
        boolean compactLocal = (this.compactMode != null) ? this.compactMode : false;
        boolean tidLocal = (this.tidMode != null) ? this.tidMode : false;
        boolean rssiLocal = (this.rssiMode != null) ? this.rssiMode : false;
        boolean pcLocal = (this.pcMode != null) ? this.pcMode : false;
        boolean xpcLocal = (this.xpcMode != null) ? this.xpcMode : false;

        boolean searchESealLocal = (this.searchESeal != null) ? this.searchESeal : false;
        boolean eSealOneShotLocal = (this.eSealOneShot != null) ? this.eSealOneShot : false;
        boolean searchEvreTorLocal = (this.searchEvreTorSensor != null) ? this.searchEvreTorSensor : false;
        boolean searchPassiveLocal = (this.searchPassiveSensor != null) ? this.searchPassiveSensor : false;
        boolean sensorOneShotLocal = (this.sensorOneShot != null) ? this.sensorOneShot : false;

        // Any access password switches every TID, serial and sensor read to the addressed variant.
        boolean tidAddressedEnabled = this.accessPassword != null;
        Mode savedSelected = Mode.DEFAULT;
        // Set before anything else happens, so configure calls from here on are ignored.
        this.running.set(true);
        this.postToMain(true);
        this.buzzer = new ToneLoop(ToneGenerator.TONE_DTMF_9, 90, ToneGenerator.MAX_VOLUME);
        this.buzzer.start();

        // With a mask, the selected setting is switched to MASKED. Without one, the current one is
        // saved in savedSelected so it can be restored. Errors other than communication are ignored.
        if (this.maskId != null && this.maskId.length != 0) try {
            this.reader.getSource(this.source).setSelected(Mode.MASKED);
        } catch (RfidException e) {
            // A communication failure ends the session before any inventory, using the same end
            // steps as a normal exit: buzzer shut down, running cleared, false posted.
            if (e.describe().contains("Communication")) {
                this.reportError(RfidError.RFID_COMM_ERROR);
                this.buzzer.shutdown();
                this.running.set(false);
                this.postToMain(false);
                return;
            }
        }
        else try {
            savedSelected = this.reader.getSource(this.source).getSelected();
        } catch (RfidException e) {
            if (e.describe().contains("Communication")) {
                this.reportError(RfidError.RFID_COMM_ERROR);
                this.buzzer.shutdown();
                this.running.set(false);
                this.postToMain(false);
                return;
            }
        }
        // -------- Inventory Loop --------
        if (this.loop) {
            // Clearing happens only in loop mode, so one-shot values last for one session;
            // listener mode does not use these caches.
            this.readCache.clear();
            this.sealStateCache.clear();
            this.secondaryCache.clear();

            this.sensorValueCache.clear();
            while (!this.stopped.get()) {
                Tag[] tags = null;
                try {

                    if (this.maskId != null && this.maskId.length != 0) {
                        // Mask length is given in bits, bytes times 8, so a 4-byte mask gives 32.
                        tags = this.reader.getSource(this.source).readTags(this.maskId, (short) (this.maskId.length * 8), this.maskPosition.shortValue(), this.flags);
                    } else {
                        tags = this.reader.getSource(this.source).readTags(new byte[0], (short) 0, (short) 0, this.flags);
                    }

                } catch (RfidException e) {
                    // Other errors leave tags null and the loop simply polls again.
                    if (e.describe().contains("Communication")) {
                        reportError(RfidError.RFID_COMM_ERROR);
                        this.stopped.set(true);
                        // The loop condition is checked next and ends the loop, since stopped is
                        // now true.
                        continue;
                    }
                }
                // searchEvreTorLocal feeds the SealVerifier serial reads and searchPassiveLocal
                // feeds the SensorReader measurements.
                this.processTags(
                        this.listener, tags, tidLocal, tidAddressedEnabled, rssiLocal, xpcLocal, pcLocal, searchESealLocal, eSealOneShotLocal, searchEvreTorLocal, searchPassiveLocal, sensorOneShotLocal
                );
            }

            try {
                // Puts back the saved selected setting, which is DEFAULT when a mask was used.
                this.reader.getSource(this.source).setSelected(savedSelected);
            } catch (RfidException e) {
                // A failed restore is only printed and does not stop the end-of-session signals.
                e.printStackTrace();
            }
        }

        // -------- Listener mode: tags arrive through onTagsReported until stopped --------
        else {
            // Used for the restore if getReadCycle() throws before assigning it.
            int initialReadCycle = 1;
            try {
                // The read cycle is saved before being set to 0 so that it can be restored after
                // stopping.
                initialReadCycle = this.reader.getSource(this.source).getReadCycle();
                this.reader.getSource(this.source).setReadCycle(0);
                // Registered before the inventory is started by startInventory, so the first reported
                // tags are not missed.
                this.reader.addEventListener(this);
                boolean ret;
                if (this.maskId != null && this.maskId.length != 0) {
                    this.reader.getSource(this.source).setSelected(Mode.MASKED);
                    ret = this.reader.getSource(this.source).startInventory(this.maskId, (short) (this.maskId.length * 8), this.maskPosition.shortValue(), this.flags);
                } else {
                    ret = this.reader.getSource(this.source).startInventory(new byte[0], (short) 0, (short) 0, this.flags);
                }
                // A false result ends the session at once and restores the selected setting and read
                // cycle.
                if (!ret) {
                    this.reportError(RfidError.RFID_INVALID_PARAM);
                    this.stopped.set(true);
                    this.reader.getSource(this.source).setSelected(savedSelected);
                    this.reader.getSource(this.source).setReadCycle(initialReadCycle);
                }
            } catch (RfidException e) {
                // Only messages containing "Communication" or "Invalid" stop the session; any
                // other failure leaves it waiting for stop().
                if (e.describe().contains("Communication")) {
                    this.reportError(RfidError.RFID_COMM_ERROR);
                    this.stopped.set(true);
                }
                if (e.describe().contains("Invalid")) {
                    this.reportError(RfidError.RFID_INVALID_PARAM);
                    this.stopped.set(true);
                    try {
                        // After an invalid-parameter error, the saved read cycle is put back right
                        // away.
                        this.reader.getSource(this.source).setReadCycle(initialReadCycle);
                    } catch (RfidException rfidException) {
                        if (rfidException.describe().contains("Communication")) {
                            this.reportError(RfidError.RFID_COMM_ERROR);
                            this.stopped.set(true);
                        }
                    }
                }
            }
            // Loops because acquire can be interrupted, which is ignored before the flag is
            // checked again; if an error above already set stopped, there is no wait at all.
            while (!this.stopped.get()) {
                try {
                    this.resumeSignal.acquire();
                } catch (InterruptedException ignored) {
                }
            }
            // Stops the inventory and restores the read cycle and selected setting saved at the start.
            try {
                // Runs even when startInventory failed, so the read cycle and selected setting are
                // always attempted in this order.
                this.reader.stopInventory();
                this.reader.getSource(this.source).setReadCycle(initialReadCycle);
                this.reader.getSource(this.source).setSelected(savedSelected);
            } catch (RfidException e) {
                if (e.describe().contains("Communication")) {
                    this.reportError(RfidError.RFID_COMM_ERROR);
                    this.stopped.set(true);
                }
            }
            // The listener is removed after the restore attempt, whatever its outcome.
            this.reader.removeEventListener(this);
        }

        // running is cleared before false is posted, so a listener reacting to false can configure
        // again.
        this.running.set(false);
        this.buzzer.shutdown();
        this.postToMain(false);
    }
}
