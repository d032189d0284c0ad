/*
 * Maps string command names to a fixed set of reader commands, each constant holding the exact
 * wire name it answers to. fromName scans the constants for an exact, case-sensitive match and
 * returns null on a miss, and isKnown just checks that lookup for null. all() returns a fresh
 * array built from a hand-written list rather than from values().
 */
package app.reader;

import java.util.ArrayList;
import java.util.List;

public enum  ReaderCommand {
    READER_INFO("readerInfo"),
    START_INVENTORY("startInventory"),
    STOP_INVENTORY("stopInventory"),
    GET_BUFFER_SIZE("get_buffer_size"),
    DOWNLOAD_BUFFER("download_buffer"),
    CLEAR_BUFFER("clear_buffer"),
    GET_AIRLINK_PROFILES("airLinkProfiles"),
    GET_RFREGULATIONS("regulations"),
    SEND_NOTIFICATION("sendNotification"),

    SET_Q("set_q"),
    GET_Q("get_q"),
    SET_READ_CYCLE("set_read_cycle"),
    GET_READ_CYCLE("get_read_cycle"),

    SET_IO_DIRECTION("set_io_direction"),
    SET_IO_VALUE("set_io_value"),
    GET_IO_DIRECTION("get_io_direction"),
    GET_IO_VALUE("get_io_value"),
    SET_POWER("set_power"),
    GET_POWER("get_power"),
    ANTENNA_STATUS("antennaStatus"),
    GET_READER_SETTINGS("getReaderSettings"),
    SET_READER_SETTINGS("setReaderSettings"),
    GET_SOURCE_SETTINGS("getSourceSettings"),
    SET_SOURCE_SETTINGS("setSourceSettings"),

    CANCEL_RW_OPERATION("cancelRWOperation"),
    READ_TAG("readTag"),
    READ_TAG_SPARSE("readTagSparse"),
    WRITE_TAG("writeTag"),
    WRITE_TAG_SPARSE("writeTagSparse"),

    LOCK_TAG("lockTag"),
    KILL_TAG("killTag"),

    PROGRAM_TAG("programTag"),

    LOAD_RTSENSOR_INFO("loadRTSensorInfo"),
    RESET_RTSENSOR("resetRTSensor"),
    START_RTSENSOR("startRTSensor"),
    STOP_RTSENSOR("stopRTSensor"),

    STORE_RTSENSOR_CONFIGURATION("storeRTSensorConfiguration"),
    LOAD_RTSENSOR_CONFIGURATION("loadRTSensorConfiguration"),

    LOAD_RTSENSOR_SAMPLES_INFO("readRTSensorSamplesInfo"),
    LOAD_RTSENSOR_SAMPLES("readRTSensorSamples"),

    LOAD_ASYGN_TEMPERATURE_PASSIVE_SENSOR_CONFIGURATION("loadAsygnPassiveSensorConfiguration"),
    CONFIG_ASYGN_TEMPERATURE_PASSIVE_SENSOR("configureAsygnPassiveSensor");

    /**
     * Compared with String.equals, so "get_power" resolves to GET_POWER while "getPower" or
     * "GET_POWER" resolves to nothing; the names mix camelCase and snake_case, so each must be
     * matched exactly as written.
     */
    public final String wireName;
    /**
     * Each constant gets its own empty list here, and fromName never consults it, so adding
     * entries does not make a name resolvable.
     */
    public final List<String> aliases;


    ReaderCommand(String wireName) {
        this.aliases = new ArrayList<String>();
        this.wireName = wireName;
    }

    /**
     * Because the array is written out by hand, a constant added to the enum appears here only if
     * it is also added to this list. A new array is returned on each call, so callers can change
     * it without affecting others.
     */
    public static ReaderCommand[] all(){
        return new ReaderCommand[] {
                READER_INFO,
                START_INVENTORY,
                STOP_INVENTORY,
                GET_BUFFER_SIZE,
                DOWNLOAD_BUFFER,
                CLEAR_BUFFER,
                GET_AIRLINK_PROFILES,
                GET_RFREGULATIONS,
                SEND_NOTIFICATION,

                SET_Q,
                GET_Q,
                SET_READ_CYCLE,
                GET_READ_CYCLE,

                SET_IO_DIRECTION,
                SET_IO_VALUE,
                GET_IO_DIRECTION,
                GET_IO_VALUE,

                SET_POWER,
                GET_POWER,
                ANTENNA_STATUS,

                GET_READER_SETTINGS,
                SET_READER_SETTINGS,
                GET_SOURCE_SETTINGS,
                SET_SOURCE_SETTINGS,

                CANCEL_RW_OPERATION,

                READ_TAG,
                READ_TAG_SPARSE,
                WRITE_TAG,
                WRITE_TAG_SPARSE,

                LOCK_TAG,
                KILL_TAG,

                PROGRAM_TAG,

                LOAD_RTSENSOR_INFO,
                RESET_RTSENSOR,
                START_RTSENSOR,
                STOP_RTSENSOR,
                STORE_RTSENSOR_CONFIGURATION,
                LOAD_RTSENSOR_CONFIGURATION,

                LOAD_RTSENSOR_SAMPLES_INFO,
                LOAD_RTSENSOR_SAMPLES,

                LOAD_ASYGN_TEMPERATURE_PASSIVE_SENSOR_CONFIGURATION,
                CONFIG_ASYGN_TEMPERATURE_PASSIVE_SENSOR
        };
    }

    /**
     * True exactly when fromName finds a match, so an unmatched name or null gives false.
     */
    public static boolean isKnown(String wireName){
        return fromName(wireName) != null;
    }

    /**
     * Linear scan in declaration order that returns the first match. A null argument gives null
     * rather than throwing, because wireName.equals(null) is false for every constant.
     */
    public static ReaderCommand fromName(String wireName){
        for (ReaderCommand cmd : ReaderCommand.values())
            if (cmd.wireName.equals(wireName)) return cmd;
        return null;
    }

}
