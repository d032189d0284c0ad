/*
 * Parses the host's byte stream and answers it from the model's fields. consume() joins new bytes
 * onto the pending remainder of earlier calls. An 0xAB byte aborts inventory; a frame starting
 * 0x80 with its length at bytes 8-9 is handled once it is complete. answer() splits the frame into
 * AVPs, keyed by type, and execute() dispatches on the command AVP. The reply echoes the request's
 * handle and goes to the output of the latest consume() call, unless busy is set. A continuous
 * inventory sends a round every 100 ms from a daemon thread until abort() or a newer inventory
 * replaces it. It shares state with the other methods through this object's lock.
 */
package sim;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stand-in for the RFID reader device. It takes the host's bytes (frames of AVPs, and the single
 * abort byte 0xAB), answers every command from its own model (identity, power, air-link profile,
 * RF regulation, four sources with their settings and read points, antenna states, the tags in
 * its field) and sends the replies to the output that the transport gave with the bytes. Inventory
 * runs single-shot, or framed: one round, or rounds every 100 ms until aborted, optionally only
 * while the trigger is held. Transports (see BluetoothLink) only carry bytes both ways.
 */
public class SimulatedReader {
    static final int OK = 0, INVALID_SOURCE = 104, BAD_READPOINT = 123, INVALID_COMMAND = 127,
            BAD_VALUE = 128, POWER_RANGE = 183, TAG_NOT_PRESENT = 202, UNSUPPORTED = 210;
    static final int RSSI = 0x1, FRAMED = 0x2, CONTINUOUS = 0x4, COMPACT = 0x8, TID = 0x10, TRIGGER = 0x20,
            XPC = 0x40, PC = 0x100, TIME_DATA = 0x2000, ID_TYPE = 0x4000;
    static final int EVENT_START = 6, EVENT_STOP = 7, EVENT_PRESSED = 8, EVENT_RELEASED = 9;
    public static final List<String> READ_POINTS = Arrays.asList("Ant0", "Ant1", "Ant2", "Ant3");
    /** Source settings by id: 0 read cycle, 3 Q, 4 session, 5 target, 6 selected, 13 TID bytes read. */
    static final Map<Integer, int[]> SETTING_RANGES = new HashMap<>();

    static {
        SETTING_RANGES.put(0, new int[]{0, Integer.MAX_VALUE});
        SETTING_RANGES.put(3, new int[]{0, 15});
        SETTING_RANGES.put(4, new int[]{0, 3});
        SETTING_RANGES.put(5, new int[]{0, 1});
        SETTING_RANGES.put(6, new int[]{0, 3});
        SETTING_RANGES.put(13, new int[]{0, 64});
    }

    public static class Source {
        public final Set<String> readPoints = new LinkedHashSet<>(READ_POINTS.subList(0, 1));
        public final Map<Integer, Integer> settings = new HashMap<>(Map.of(0, 0, 3, 4, 4, 1, 5, 0, 6, 0, 13, 12));
    }

    public String firmware = "2.1.0";
    public String model = "SimReader";
    public String serial = "SR000001";
    public int power = 500;
    public int maxPower = 1400;
    public int airLink = 13;
    public int regulation = 0;
    /** Per read point: 0 good, 1 poor, 2 any other state. */
    public final int[] antennaStates = new int[READ_POINTS.size()];
    public final Map<String, Source> sources = new LinkedHashMap<>();
    public final List<SimTag> field = new ArrayList<>();
    public boolean triggerHeld;
    /** While set, the reader carries out the host's commands but sends nothing back. */
    public boolean busy;

    byte[] pending = new byte[0];
    Consumer<byte[]> output = bytes -> { };
    Inventory inventory;
    final long start = System.currentTimeMillis();

    public SimulatedReader() {
        for (int i = 0; i < 4; i++) {
            sources.put("Source_" + i, new Source());
        }
    }

    /** Switches the reader on and shows it over every transport it has: classic Bluetooth, BLE, USB. */
    public static SimulatedReader switchOn() {
        SimulatedReader reader = new SimulatedReader();
        BluetoothLink.install(reader);
        BleLink.install(reader);
        UsbLink.install(reader);
        return reader;
    }

    /** Places a tag in the field: EPC, TID and user memory from the start of their banks. */
    public synchronized SimTag addTag(byte[] epc, byte[] tid, byte[] user, int sensorType) {
        if (tid == null) {
            tid = ByteBuffer.allocate(12).putInt(0xE2000001).putLong(field.size() + 1L).array();
        }
        SimTag tag = new SimTag(epc, tid, user == null ? new byte[0] : user, sensorType);
        field.add(tag);
        return tag;
    }

    public synchronized SimTag addTag(byte[] epc) {
        return addTag(epc, null, null, 0);
    }

    public synchronized void pressTrigger() {
        triggerHeld = true;
        if (inventory != null && inventory.trigger()) {
            send(bare().intAvp(14, EVENT_PRESSED).intAvp(14, EVENT_START));
        }
    }

    public synchronized void releaseTrigger() {
        triggerHeld = false;
        if (inventory != null && inventory.trigger()) {
            send(bare().intAvp(14, EVENT_STOP).intAvp(14, EVENT_RELEASED));
        }
    }

    /** Line noise: bytes that are no reply, sent to the host ahead of the next reply. */
    public synchronized void noise(byte[] bytes) {
        output.accept(bytes);
    }

    /** Takes bytes from the host; replies go to replyTo. */
    public synchronized void consume(byte[] bytes, Consumer<byte[]> replyTo) {
        output = replyTo;
        byte[] all = Arrays.copyOf(pending, pending.length + bytes.length);
        System.arraycopy(bytes, 0, all, pending.length, bytes.length);
        int pos = 0;
        while (pos < all.length) {
            if (all[pos] == (byte) 0xAB) {
                abort();
                pos++;
            } else if (all[pos] == (byte) 0x80) {
                if (all.length - pos < 10) {
                    break;
                }
                int length = ByteBuffer.wrap(all).getShort(pos + 8) & 0xFFFF;
                if (all.length - pos < length) {
                    break;
                }
                if (length >= 10) {
                    answer(ByteBuffer.wrap(Arrays.copyOfRange(all, pos, pos + length)));
                }
                pos += Math.max(length, 1);
            } else {
                pos++;
            }
        }
        pending = Arrays.copyOfRange(all, pos, all.length);
    }

    void abort() {
        inventory = null;
        send(bare().status(OK));
    }

    void send(Reply reply) {
        if (!busy) {
            output.accept(reply.bytes.toByteArray());
        }
    }

    /** Answers one request frame, echoing its handle. */
    void answer(ByteBuffer frame) {
        short handle = frame.getShort(2);
        Map<Integer, byte[]> avps = new HashMap<>();
        frame.position(10);
        while (frame.remaining() >= 6) {
            frame.getShort();
            int length = frame.getShort() & 0xFFFF;
            int type = frame.getShort();
            byte[] value = new byte[Math.min(Math.max(length - 6, 0), frame.remaining())];
            frame.get(value);
            // A repeated type (the tag-operation options) is kept under its negative number.
            avps.put(avps.containsKey(type) ? -type : type, value);
        }
        Request request = new Request(avps);
        int command = request.has(1) ? request.shortValue(1) : -1;
        Reply reply = new Reply().shortAvp(1, command);
        int status;
        try {
            status = execute(command, request, reply, handle);
        } catch (RuntimeException e) {
            status = BAD_VALUE;
        }
        if (status >= 0) {
            send(reply.status(status).frame(handle));
        }
    }

    /** Runs one command, adding its value AVPs to reply; gives the status, or -1 when it replied. */
    int execute(int command, Request request, Reply reply, short handle) {
        switch (command) {
            case 124:
                reply.string(92, firmware);
                return OK;
            case 158:
                reply.string(118, model + " " + serial);
                return OK;
            case 115:
                reply.intAvp(82, power);
                return OK;
            case 100: {
                int value = request.integer(150);
                if (value < 0 || value > maxPower) {
                    return POWER_RANGE;
                }
                power = value;
                return OK;
            }
            case 129:
                reply.shortAvp(81, airLink);
                return OK;
            case 114: {
                int value = request.shortValue(81);
                if (value < 1 || value > 26 || value == 9) {
                    return BAD_VALUE;
                }
                airLink = value;
                return OK;
            }
            case 162:
                reply.shortAvp(119, regulation);
                return OK;
            case 161: {
                int value = request.shortValue(119);
                if (value < 0 || value > 27) {
                    return BAD_VALUE;
                }
                regulation = value;
                return OK;
            }
            case 118: {
                int antenna = READ_POINTS.indexOf(request.string(34));
                if (antenna < 0) {
                    return BAD_READPOINT;
                }
                reply.intAvp(86, antennaStates[antenna]);
                return OK;
            }
            case 120:
            case 95:
            case 96: {
                Source source = sources.get(request.string(251));
                String readPoint = request.string(34);
                if (source == null) {
                    return INVALID_SOURCE;
                }
                if (!READ_POINTS.contains(readPoint)) {
                    return BAD_READPOINT;
                }
                if (command == 120) {
                    reply.shortAvp(87, source.readPoints.contains(readPoint) ? 1 : 0);
                } else if (command == 95) {
                    source.readPoints.add(readPoint);
                } else {
                    source.readPoints.remove(readPoint);
                }
                return OK;
            }
            case 139:
            case 138: {
                Source source = sources.get(request.string(251));
                int id = request.integer(106);
                int[] range = SETTING_RANGES.get(id);
                if (source == null) {
                    return INVALID_SOURCE;
                }
                if (range == null) {
                    return BAD_VALUE;
                }
                if (command == 139) {
                    reply.intAvp(107, source.settings.get(id));
                    return OK;
                }
                int value = request.integer(107);
                if (value < range[0] || value > range[1]) {
                    return BAD_VALUE;
                }
                source.settings.put(id, value);
                return OK;
            }
            case 150:
            case 151:
            case 152:
            case 153:
                return tagCommand(command, request, reply);
            case 19:
                return inventory(request, reply, handle);
            default:
                return INVALID_COMMAND;
        }
    }

    /**
     * Read (150), write (151), lock (152) and kill (153) of the tag with the request's EPC. A read of
     * bank 1 at byte 62, length 4, triggers a sensor tag's mailbox.
     */
    int tagCommand(int command, Request request, Reply reply) {
        Source source = sources.get(request.string(251));
        if (source == null) {
            return INVALID_SOURCE;
        }
        SimTag tag = null;
        for (SimTag candidate : visible(source)) {
            if (Arrays.equals(candidate.epc(), request.bytes(17))) {
                tag = candidate;
            }
        }
        if (tag == null) {
            return TAG_NOT_PRESENT;
        }
        Integer password = request.has(115) ? request.integer(115) : null;
        if (command == 152) {
            return tag.lock(request.integer(114), password);
        }
        if (command == 153) {
            return tag.kill(password);
        }
        int bank = request.shortValue(113);
        int address = request.shortValue(78);
        byte[] data = command == 151 ? request.bytes(77) : null;
        int length = command == 151 ? data.length : request.shortValue(80);
        int status = tag.check(bank, address, length, password, command == 151);
        if (status != OK) {
            return status;
        }
        if (command == 150) {
            if (tag.store != null && bank == 1 && address == 62 && length == 4) {
                tag.runMailbox();
            }
            reply.avp(77, Arrays.copyOfRange(tag.banks[bank], address, address + length));
        } else {
            System.arraycopy(data, 0, tag.banks[bank], address, length);
        }
        return OK;
    }

    List<SimTag> visible(Source source) {
        List<SimTag> tags = new ArrayList<>();
        for (SimTag tag : field) {
            if (!tag.killed && !source.readPoints.isEmpty()) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /** One inventory as the command asked for it: the source, the EPC mask and the options. */
    class Inventory {
        final String sourceName;
        final Source source;
        final byte[] mask;
        final int maskBits;
        final int maskStart;
        final int options;

        Inventory(Request request) {
            sourceName = request.string(251);
            source = sources.get(sourceName);
            maskBits = request.shortValue(80);
            mask = request.bytes(17);
            maskStart = request.shortValue(78);
            options = request.shortValue(103) & 0xFFFF;
        }

        boolean trigger() {
            return (options & TRIGGER) != 0;
        }

        boolean matches(byte[] epc) {
            for (int bit = 0; bit < maskBits; bit++) {
                int at = maskStart + bit;
                if (at / 8 >= epc.length || bit / 8 >= mask.length
                        || ((epc[at / 8] >> (7 - at % 8)) & 1) != ((mask[bit / 8] >> (7 - bit % 8)) & 1)) {
                    return false;
                }
            }
            return true;
        }

        /** Adds every matching tag's record; single-shot replies carry the TID value even when empty. */
        void round(Reply reply, boolean singleShot) {
            String readPoint = source.readPoints.isEmpty() ? "" : source.readPoints.iterator().next();
            long now = System.currentTimeMillis();
            for (SimTag tag : visible(source)) {
                byte[] epc = tag.epc();
                if (!matches(epc)) {
                    continue;
                }
                if ((options & COMPACT) == 0) {
                    reply.string(251, sourceName).string(34, readPoint);
                    reply.avp(16, ByteBuffer.allocate(8).putInt((int) (now / 1000)).putInt((int) (now % 1000) * 1000).array());
                    reply.shortAvp(18, 1).shortAvp(15, epc.length);
                }
                reply.avp(17, epc);
                if ((options & RSSI) != 0) {
                    reply.shortAvp(122, tag.rssi);
                }
                if ((options & TID) != 0) {
                    int length = Math.min(source.settings.get(13), tag.banks[2].length);
                    reply.shortAvp(80, length);
                    if (length > 0 || singleShot) {
                        reply.avp(77, Arrays.copyOf(tag.banks[2], length));
                    }
                }
                if ((options & XPC) != 0) {
                    reply.avp(124, Arrays.copyOfRange(tag.banks[1], 0x42, 0x46));
                }
                if ((options & PC) != 0) {
                    reply.avp(125, Arrays.copyOfRange(tag.banks[1], 2, 4));
                }
                if ((options & TIME_DATA) != 0) {
                    reply.intAvp(126, (int) (now - start));
                }
                if ((options & ID_TYPE) != 0) {
                    // 0: the tag is identified by its EPC
                    reply.intAvp(132, 0);
                }
            }
        }
    }

    int inventory(Request request, Reply reply, short handle) {
        if (!sources.containsKey(request.string(251))) {
            return INVALID_SOURCE;
        }
        if (request.has(-103)) {
            return UNSUPPORTED;
        }
        Inventory asked = new Inventory(request);
        if ((asked.options & (FRAMED | CONTINUOUS)) == 0) {
            asked.round(reply, true);
            return OK;
        }
        send(reply.frame(handle));
        inventory = asked;
        if ((asked.options & CONTINUOUS) == 0) {
            Reply round = bare();
            asked.round(round, false);
            send(round.status(OK));
            inventory = null;
            return -1;
        }
        Thread rounds = new Thread(() -> {
            try {
                while (true) {
                    synchronized (this) {
                        if (inventory != asked) {
                            return;
                        }
                        if (!asked.trigger() || triggerHeld) {
                            Reply round = bare();
                            asked.round(round, false);
                            send(round);
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // the reader is switched off
            }
        }, "sim-inventory");
        rounds.setDaemon(true);
        rounds.start();
        return -1;
    }

    static Reply bare() {
        return new Reply();
    }

    /** The value AVPs of a request, by type. */
    static class Request {
        final Map<Integer, byte[]> avps;

        Request(Map<Integer, byte[]> avps) {
            this.avps = avps;
        }

        boolean has(int type) {
            return avps.containsKey(type);
        }

        byte[] bytes(int type) {
            return avps.getOrDefault(type, new byte[0]);
        }

        int integer(int type) {
            return ByteBuffer.wrap(bytes(type)).getInt();
        }

        int shortValue(int type) {
            return ByteBuffer.wrap(bytes(type)).getShort();
        }

        String string(int type) {
            byte[] value = bytes(type);
            int end = value.length > 0 && value[value.length - 1] == 0 ? value.length - 1 : value.length;
            return new String(value, 0, end, StandardCharsets.US_ASCII);
        }
    }

    /** AVPs written one after another; frame() puts the reply header in front. */
    static class Reply {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Reply avp(int type, byte[] value) {
            ByteBuffer avp = ByteBuffer.allocate(6 + value.length);
            avp.putShort((short) 0).putShort((short) (6 + value.length)).putShort((short) type).put(value);
            bytes.writeBytes(avp.array());
            return this;
        }

        Reply shortAvp(int type, int value) {
            return avp(type, ByteBuffer.allocate(2).putShort((short) value).array());
        }

        Reply intAvp(int type, int value) {
            return avp(type, ByteBuffer.allocate(4).putInt(value).array());
        }

        Reply string(int type, String value) {
            return avp(type, Arrays.copyOf(value.getBytes(StandardCharsets.US_ASCII), value.length() + 1));
        }

        Reply status(int code) {
            return shortAvp(2, code);
        }

        Reply frame(short handle) {
            byte[] body = bytes.toByteArray();
            bytes.reset();
            bytes.writeBytes(ByteBuffer.allocate(10).putShort((short) 1).putShort(handle).putInt(21336)
                    .putShort((short) (10 + body.length)).array());
            bytes.writeBytes(body);
            return this;
        }
    }
}
