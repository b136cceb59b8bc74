/*
 * Turns XBus messages from an Xsens device into the text sentences the NMEA side parses:
 * MTData2 GnssPvtData into $NF (the GNSS-only solution), MTData2 UtcTime + LatLon (+
 * AltitudeEllipsoid) into $SF (the sensor-fused position), Error into $XBERR, Warning into
 * $XBWRN and OutputConfiguration into $XBOUT. Other messages give no sentence. Bytes can be fed in
 * chunks (feed/dequeue, one String[] per decoded message; frames with a bad checksum are skipped
 * byte by byte) or one message can be read straight from a stream.
 */
package nl.zendefen.core.gps.xbus;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import nl.zendefen.core.Logger;
import nl.zendefen.core.gps.xbus.protocol.XBusFrame;
import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XCRS;
import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XDataIdentifier;
import nl.zendefen.core.gps.xbus.protocol.mt2.enums.XDataType;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.parsing.exceptions.CorruptFrameException;
import nl.zendefen.core.parsing.exceptions.FrameParserException;

/**
 * Holds the bytes and decoded sentences that feed and dequeue share between calls;
 * readSingleFromStream and the static helpers use neither field, so a stream can be read with a
 * fresh instance.
 */
public class XBusDecoder {
    private static final String logtag = "XBusDecoder";

    public static final byte MID_MTDATA2 = 0x36;
    public static final byte MID_ERROR = 0x42;
    public static final byte MID_WARNING = 0x43;
    /**
     * The cast is needed because 0xC1 does not fit a signed byte; convert switches on the signed
     * message-id byte, so the constant must be negative as well.
     */
    public static final byte MID_OUTPUT_CONFIGURATION = (byte) 0xC1;

    private static final String[] NONE = new String[0];

    /**
     * Bytes from index 0 up to queued are still unconsumed; the array grows when needed and is
     * never shrunk.
     */
    private byte[] queue = new byte[4096];
    private int queued = 0;
    /**
     * Each entry holds all sentences of one message, and only messages that gave at least one
     * sentence are added.
     */
    private final ArrayDeque<String[]> decoded = new ArrayDeque<>();

    public XBusDecoder() {
    }

    public int getQueuedByteCount() {
        return this.queued;
    }

    public void feed(byte[] data, int offset, int length) {
        // Grows to at least double, e.g. 4096 capacity with 4000 queued and 200 new bytes gives
        // 8192, so repeated small feeds do not copy the queue each time.
        if (queued + length > queue.length)
            queue = Arrays.copyOf(queue, Math.max(queue.length * 2, queued + length));
        System.arraycopy(data, offset, queue, queued, length);
        queued += length;

        // Scanning starts at 0 on every call because the compaction below leaves any incomplete
        // frame at the start of the queue.
        int pos = 0;
        while (pos < queued) {
            // Bytes before a preamble cannot start a frame and are dropped by the compaction.
            if (queue[pos] != Utils.PREAMBLE) {
                pos++;
                continue;
            }
            int size = frameSize(queue, pos, queued - pos);
            // The frame runs past the queued bytes; pos stays on its preamble so those bytes
            // survive the compaction and the scan resumes there next call.
            if (size < 0)
                break; // incomplete, wait for more bytes
            // A 0xFA inside noise or a payload; stepping one byte instead of the claimed size lets
            // a real preamble inside that range still be found.
            if (size == 0 || !checksumOk(queue, pos, size)) {
                pos++; // not a frame start after all
                continue;
            }
            String[] strings = convert(queue, pos, size);
            if (strings.length > 0)
                decoded.add(strings);
            pos += size;
        }
        // Moves the unconsumed tail to the front, e.g. with 100 queued and pos 90, the last 10
        // bytes become indexes 0 to 9.
        System.arraycopy(queue, pos, queue, 0, queued - pos);
        queued -= pos;
    }

    /** The sentences of the next decoded message, or an empty array when there are none. */
    public String[] dequeue() {
        String[] result = decoded.poll();
        return result == null ? NONE : result;
    }

    /**
     * Reads up to and including the next XBus message from the stream and returns its sentences
     * (possibly none). With validate, a bad checksum throws CorruptFrameException.
     */
    public String[] readSingleFromStream(InputStream stream, boolean validate) throws IOException, FrameParserException {
        // Large enough for the biggest accepted frame: 6 header bytes, 2048 payload bytes and the
        // checksum, 2055 in all.
        byte[] frame = new byte[7 + Utils.MAX_PAYLOAD + 1];
        int b;
        do {
            b = stream.read();
            if (b == -1)
                throw new IOException("Got EOF while scanning for an XBus preamble");
        } while ((byte) b != Utils.PREAMBLE);
        frame[0] = (byte) b;
        // Reads bus id, message id and the one-byte length.
        nl.zendefen.core.io.Utils.readFull(stream, frame, 1, 3);
        int header = 4;
        if ((frame[3] & 0xFF) == 0xFF) {
            nl.zendefen.core.io.Utils.readFull(stream, frame, 4, 2);
            header = 6;
        }
        // available is the largest possible frame, so frameSize cannot answer -1 here; only an
        // invalid extended length gives 0.
        int size = frameSize(frame, 0, header + Utils.MAX_PAYLOAD + 1);
        if (size <= 0)
            throw new FrameParserException(XBusFrame.FRAMETYPE, "Invalid XBus payload length!");
        // Reads the payload and the checksum byte that follow the header already in frame.
        nl.zendefen.core.io.Utils.readFull(stream, frame, header, size - header);
        if (validate && !checksumOk(frame, 0, size))
            throw new CorruptFrameException(XBusFrame.FRAMETYPE, 0, checksumRemainder(frame, 0, size));
        return convert(frame, 0, size);
    }

    /**
     * Size of the message at pos including its checksum byte; -1 when more bytes are needed to
     * tell or to hold it, 0 when the length field is invalid.
     */
    private static int frameSize(byte[] data, int pos, int available) {
        // Preamble, bus id, message id and the length byte must all be present.
        if (available < 4)
            return -1;
        int length = data[pos + 3] & 0xFF;
        int header = 4;
        // 0xFF in the length byte means the real length follows in two big-endian bytes, e.g. FF
        // 01 00 is 256, size 6 + 256 + 1 = 263; an extended value below 255 or above MAX_PAYLOAD
        // is rejected as invalid.
        if (length == 0xFF) {
            if (available < 6)
                return -1;
            length = ((data[pos + 4] & 0xFF) << 8) | (data[pos + 5] & 0xFF);
            header = 6;
            if (length < 0xFF || length > Utils.MAX_PAYLOAD)
                return 0;
        }
        int size = header + length + 1;
        return size > available ? -1 : size;
    }

    private static int checksumRemainder(byte[] data, int pos, int size) {
        int sum = 0;
        // Sums from the bus id through the checksum byte; only the low 8 bits count, e.g. FF E2 00
        // with checksum 1F sums to 0x200, remainder 0.
        for (int i = pos + 1; i < pos + size; ++i)
            sum += data[i];
        return sum & 0xFF;
    }

    private static boolean checksumOk(byte[] data, int pos, int size) {
        return checksumRemainder(data, pos, size) == 0;
    }

    private static String[] convert(byte[] data, int pos, int size) {
        try {
            // The header size is worked out again from the length byte because only the total size
            // is passed in.
            int header = (data[pos + 3] & 0xFF) == 0xFF ? 6 : 4;
            // slice makes index 0 the first payload byte and leaves the checksum out, so absolute
            // reads below are relative to the payload.
            ByteBuffer payload = ByteBuffer.wrap(data, pos + header, size - header - 1).slice();
            switch (data[pos + 2]) {
                case MID_MTDATA2:
                    return convertMTData2(payload);
                case MID_ERROR:
                    return new String[]{sentence("XBERR", Integer.toString(payload.get(0) & 0xFF))};
                case MID_WARNING:
                    // ByteBuffer defaults to big-endian; the 32-bit code is printed unsigned.
                    return new String[]{sentence("XBWRN", Long.toString(payload.getInt(0) & 0xFFFFFFFFL))};
                case MID_OUTPUT_CONFIGURATION:
                    return new String[]{convertOutputConfiguration(payload)};
                default:
                    return NONE;
            }
        } catch (Exception e) {
            // Any failure, such as a read past a short payload, drops only this message and leaves
            // feed running.
            Logger.warning(logtag, "Could not convert XBus message: " + e);
            return NONE;
        }
    }

    private static String sentence(String id, String... fields) {
        return new NMEAMessage("", id, fields).toString(true);
    }

    private static String[] convertMTData2(ByteBuffer payload) {
        List<String> result = new ArrayList<>();
        ByteBuffer utc = null;
        double[] latlon = null;
        double[] altitude = null;
        // Each item is a 2-byte XDI, a 1-byte length and that many value bytes; a length beyond
        // the remaining bytes makes limit throw, which convert catches.
        while (payload.remaining() >= 3) {
            int xdi = payload.getShort() & 0xFFFF;
            int length = payload.get() & 0xFF;
            ByteBuffer value = payload.slice();
            value.limit(length);
            payload.position(payload.position() + length);

            // Type and coordinate-system bits are masked off, e.g. 0x5042 is LatLon with type
            // Fp1632 and CRS ENU; quantities unknown to the table give null and are skipped.
            XDataIdentifier id = XDataIdentifier.fromXDI(xdi);
            if (id == XDataIdentifier.GnssPvtData)
                result.add(convertGnssPvt(value));
            else if (id == XDataIdentifier.UtcTime)
                utc = value;
            else if (id == XDataIdentifier.LatLon)
                latlon = readValues(value, XDataType.fromXDI(xdi), 2);
            else if (id == XDataIdentifier.AltitudeEllipsoid)
                altitude = readValues(value, XDataType.fromXDI(xdi), 1);
        }
        // $SF needs both time and position from the same message; a later item with the same id
        // overwrites an earlier one, and a missing altitude leaves the last field empty.
        if (utc != null && latlon != null) {
            result.add(sentence("SF",
                    Integer.toString(utc.getShort(4) & 0xFFFF), Integer.toString(utc.get(6)), Integer.toString(utc.get(7)),
                    Integer.toString(utc.get(8)), Integer.toString(utc.get(9)), Integer.toString(utc.get(10)),
                    format("%.9f", latlon[0]), format("%.9f", latlon[1]),
                    altitude != null ? format("%.4f", altitude[0]) : ""));
        }
        // NONE has length zero, so toArray always allocates a new array and the shared NONE is
        // never filled.
        return result.toArray(NONE);
    }

    /** GnssPvtData (u-blox NAV-PVT layout, big-endian) as $NF. */
    private static String convertGnssPvt(ByteBuffer v) {
        // Reads at fixed offsets and scales to decimals, e.g. 523456789 at offset 28 times 1e-7
        // gives 52.3456789; offset 28 is written before offset 24, and the last three are unsigned
        // hundredths with 88 before 86.
        return sentence("NF",
                Long.toString(v.getInt(0) & 0xFFFFFFFFL),
                Integer.toString(v.getShort(4) & 0xFFFF), Integer.toString(v.get(6)), Integer.toString(v.get(7)),
                Integer.toString(v.get(8)), Integer.toString(v.get(9)), Integer.toString(v.get(10)),
                Integer.toString(v.get(20) & 0xFF),
                Integer.toString(v.get(22) & 0xFF),
                format("%.7f", v.getInt(28) * 1e-7), format("%.7f", v.getInt(24) * 1e-7),
                format("%.3f", v.getInt(32) / 1000.0), format("%.3f", v.getInt(36) / 1000.0),
                format("%.5f", v.getInt(64) * 1e-5),
                format("%.2f", (v.getShort(82) & 0xFFFF) / 100.0),
                format("%.2f", (v.getShort(88) & 0xFFFF) / 100.0),
                format("%.2f", (v.getShort(86) & 0xFFFF) / 100.0));
    }

    private static String convertOutputConfiguration(ByteBuffer payload) {
        List<String> fields = new ArrayList<>();
        // Each entry is a 2-byte XDI and a 2-byte frequency, giving four fields per known output;
        // unknown quantities or the unused coordinate-system pattern are left out.
        while (payload.remaining() >= 4) {
            int xdi = payload.getShort() & 0xFFFF;
            int frequency = payload.getShort() & 0xFFFF;
            XDataIdentifier id = XDataIdentifier.fromXDI(xdi);
            XCRS crs = XCRS.fromXDI(xdi);
            if (id == null || crs == null) {
                Logger.debug(logtag, String.format("Leaving unknown output 0x%04X out of $XBOUT", xdi));
                continue;
            }
            fields.add(id.name());
            // Never null because every 2-bit pattern has an XDataType.
            fields.add(XDataType.fromXDI(xdi).name());
            fields.add(crs.name());
            fields.add(Integer.toString(frequency));
        }
        return sentence("XBOUT", fields.toArray(NONE));
    }

    private static double[] readValues(ByteBuffer v, XDataType type, int count) {
        double[] result = new double[count];
        for (int i = 0; i < count; ++i) {
            // Values lie type.size bytes apart, e.g. the second Fp1632 value starts at offset 6.
            int at = i * type.size;
            switch (type) {
                case Float32:
                    result[i] = v.getFloat(at);
                    break;
                case Float64:
                    result[i] = v.getDouble(at);
                    break;
                case Fp1220:
                    // 1 << 20 is 1048576, so 0x00180000 gives 1.5.
                    result[i] = v.getInt(at) / (double) (1 << 20);
                    break;
                case Fp1632:
                    // 32-bit fraction, then the 16-bit signed integer part.
                    result[i] = (((long) v.getShort(at + 4) << 32) | (v.getInt(at) & 0xFFFFFFFFL)) / 4294967296.0;
                    break;
            }
        }
        return result;
    }

    private static String format(String pattern, double value) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale.
        return String.format(Locale.ROOT, pattern, value);
    }
}
