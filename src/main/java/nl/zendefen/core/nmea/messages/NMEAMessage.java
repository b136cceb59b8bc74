/*
 * Turns NMEA sentence strings into message objects and builds sentence strings back from them. The
 * static parse method checks the leading dollar sign and an optional two-character checksum
 * suffix, splits the comma-separated fields, separates a talker prefix from the sentence ID, and
 * picks a subclass through a switch on that ID, with a generic instance for unknown IDs. Each
 * instance holds a mutable fields array that toString, the checksum methods and the field-editing
 * helpers all read. The field-editing helpers may replace this array with a larger one. Three
 * creation timestamps are recorded when the object is constructed.
 */
package nl.zendefen.core.nmea.messages;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import nl.zendefen.core.nmea.exceptions.NMEAGeneralException;
import nl.zendefen.core.nmea.messages.custom.NFMessage;
import nl.zendefen.core.nmea.messages.custom.SFMessage;
import nl.zendefen.core.nmea.messages.custom.SMACCMessage;
import nl.zendefen.core.nmea.messages.custom.SMDMessage;
import nl.zendefen.core.nmea.messages.custom.SMDMessageLayout;
import nl.zendefen.core.nmea.messages.custom.xsens.XBusErrorMessage;
import nl.zendefen.core.nmea.messages.custom.xsens.XBusOutputConfigMessage;
import nl.zendefen.core.nmea.messages.custom.xsens.XBusWarningMessage;
import nl.zendefen.core.timing.clocks.BootTime;
import nl.zendefen.core.utils.Hex;

/**
 * Base class of all NMEA messages. This can be used as a generic holder of NMEA messages, or subclassed for customized
 * messages.
 */
public class NMEAMessage {

    /**
     * One layout instance is shared by every SMD message that parse creates.
     */
    private static final SMDMessageLayout defaultSmdLayout = new SMDMessageLayout();

    /**
     * IDs in this set are never split into a talker and a sentence. Without it, "PRDID" would
     * become talker "PR" and sentence "DID", and "SMACC" would become "SM" and "ACC".
     */
    private static Set<String> wellknownSentences = new HashSet<>();

    static {
        wellknownSentences.add("PRDID");
        wellknownSentences.add("PASHR");
        wellknownSentences.add("SMD");
        wellknownSentences.add("SF");
        wellknownSentences.add("NF");
        wellknownSentences.add("SMACC");
        wellknownSentences.add("XBERR");
        wellknownSentences.add("XBWRN");
        wellknownSentences.add("XBOUT");
    }

    /**
     * Convenience method for parsing NMEA messages from string format. Supports both checked and unchecked NMEA
     * messages.<br>
     * <br>
     * Supports NMEA messages of the format <code>$TAGID,1,2,3,4,5</code> (standard), but also the format
     * <code>$GPXXX,1,2,3,4,5</code> where <code>GP</code> denotes the NMEA <i>talker</i> code. If this format is used,
     * the talker code will be split off and stored seperately instead of included in the first data field.
     *
     * @param msg the string to parse
     * @param validate whether to validate the NMEA data
     * @return a new {@link NMEAMessage} or subclass, typically by means of a lookup table of well known tags.
     * @throws NMEAGeneralException when the parser failed to interpret the message
     */
    public static NMEAMessage parse(String msg, boolean validate) throws NMEAGeneralException {
        if (msg == null || msg.isEmpty())
            throw new IllegalArgumentException("Cannot parse NMEA message from null or empty string!");

        // Only the first character is checked here. An empty ID such as in "$,1,2" gets through
        // and is rejected once the talker split is done.
        if (msg.charAt(0) != '$')
            throw new NMEAGeneralException(msg, "NMEA sentences are expected to start with a dollar ($) sign!");

        int asteriskOffset = msg.indexOf('*');
        String checksumHex = null;
        if (asteriskOffset >= 0) {
            // The asterisk must be exactly third from last, so exactly two characters follow it.
            // For example, "$GPZDA,1*4A" passes, but "$GPZDA,1*4" and "$GP*ZDA,1*4A" are rejected.
            if (asteriskOffset != msg.length() - 3)
                throw new NMEAGeneralException(msg, "An asterisk (*) denoting a checksum was detected " +
                        "but not as two-to-last character!");

            checksumHex = msg.substring(asteriskOffset + 1);
            // From here on msg no longer holds the checksum, so later error messages show only the
            // body.
            msg = msg.substring(0, asteriskOffset);
        }

        // A limit of -1 keeps trailing empty fields. For example, "$GPGGA,1,," gives ["$GPGGA",
        // "1", "", ""] instead of dropping the last two.
        String[] dataParts = msg.split(",", -1);

        String sentenceID = dataParts[0].substring(1);
        String talker = "";
        // An ID that is not in the set and is longer than three characters keeps its last three
        // characters as the sentence, and the rest becomes the talker. For example, "GPRMC" gives
        // talker "GP" and sentence "RMC", and "ABCD" gives talker "A" and sentence "BCD". IDs of
        // three characters or fewer keep an empty talker.
        if (!wellknownSentences.contains(sentenceID) && sentenceID.length() > 3) {
            int startOfSentence = sentenceID.length() - 3;
            talker = sentenceID.substring(0, startOfSentence);
            sentenceID = sentenceID.substring(startOfSentence);
        }


        if (sentenceID.isEmpty())
            throw new NMEAGeneralException(msg, "Got NMEA string without sentence!");

        // This drops the "$ID" element, so index 0 of dataParts is the first field after the ID.
        dataParts = Arrays.copyOfRange(dataParts, 1, dataParts.length);

        String finalTalkerNotNull = talker;
        NMEAMessage result;
        // The subclass constructors run before any checksum check, so an exception from a
        // constructor is thrown even when the checksum would also be bad.
        switch (sentenceID) {
            case "RMC":
                result = new RMCMessage(finalTalkerNotNull, dataParts);
                break;
            case "GGA":
                result = new GGAMessage(dataParts, finalTalkerNotNull);
                break;
            case "ZDA":
                result = new ZDAMessage(finalTalkerNotNull, dataParts);
                break;
            case "PRDID":
                result = new PRDIDMessage(dataParts);
                break;
            case "PASHR":
                result = new PASHRMessage(dataParts);
                break;
            case "XBERR":
                result = new XBusErrorMessage(dataParts);
                break;
            case "XBWRN":
                result = new XBusWarningMessage(dataParts);
                break;
            case "XBOUT":
                result = new XBusOutputConfigMessage(dataParts);
                break;
            case "GSA":
                result = new GSAMessage(dataParts, finalTalkerNotNull);
                break;

            case "SMD":
                result = new SMDMessage(defaultSmdLayout, finalTalkerNotNull, dataParts);
                break;
            case "NF":
                result = new NFMessage(finalTalkerNotNull, dataParts);
                break;
            case "SF":
                result = new SFMessage(finalTalkerNotNull, dataParts);
                break;
            case "SMACC":
                result = new SMACCMessage(dataParts);
                break;

            // An unknown ID still parses, as a generic message that keeps the talker, the ID and
            // the raw fields.
            default:
                result = new NMEAMessage(finalTalkerNotNull, sentenceID, dataParts);
                break;
        }


        // The check runs only when the sentence had a suffix and validate is true. Sentences
        // without an asterisk are always accepted. The expected value is recomputed from the
        // rebuilt object, not taken from the raw input text.
        if (null != checksumHex && validate) {
            // Only the first decoded byte is used, which matches the two hex characters that the
            // earlier check guarantees.
            byte checksumDecimal = Hex.decodeHex(checksumHex)[0];
            if (result.calculateChecksum() != checksumDecimal)
                throw new IllegalArgumentException("Got NMEA sentence with bad checksum!");
        }

        return result;
    }

    private boolean includeChecksum = false;
    /**
     * The three creation timestamps are set by field initializers when the object is constructed.
     * The setters below can overwrite them later, for example when the source time is known.
     */
    private long creation_time_arbitrary_nanos = System.nanoTime();
    private long creation_time_sys_millis = System.currentTimeMillis();
    private long creation_time_since_boot_nanos = BootTime.getNanosSinceBoot();
    private String sentence;
    /**
     * The fields exclude the "$ID" element and the checksum. The array may be replaced with a
     * larger one by ensureFieldCount, insertFields and overwriteFields.
     */
    protected String[] dataparts;
    private String talker;

    /**
     * Create a new NMEA message.
     *
     * @param talker The tag to use, may be null. If not null, should be two characters in length (typically depending
     * on application).
     * @param type The message tag to use, may not be null. Should be three characters in length (typically depending
     * on application (in case of non-standard extensions).
     * @param withFields The data fields to initialize with. Fields at specific indices can be modified using
     * <code>getDataPartsBacking()</code>, or the indices may be changed using
     * <code>insertFields(int,Collection)</code>.<br>
     * <br>
     * May not contain any <code>null</code> elements.
     */
    public NMEAMessage(String talker, String type, String[] withFields) {
        this.sentence = Objects.requireNonNull(type);
        this.dataparts = Objects.requireNonNull(withFields);
        this.talker = talker;

        // The constructor rejects null fields, so join and checksum calls on a freshly built
        // message never see null.
        if (Arrays.stream(dataparts).anyMatch(Objects::isNull))
            throw new IllegalArgumentException("Dataparts array may not contain null string objects!");
    }

    /**
     * Return a copy of the message's data parts, preventing data parts' objects modification.
     *
     * @return Copy of data parts
     */
    public String[] getDataPartsCopy() {
        return Arrays.copyOf(dataparts, dataparts.length);
    }

    /**
     * Perform checksum operation on given byte array using an offset and length with the XOR operator.
     *
     * @param data The byte array to calculate the checksum for.
     * @param offset The offset to start at.
     * @param length When positive indicates the length of the sequence to calculate the checksum for. When negative,
     * will calculate checksum for remainder of array.
     * @return The checksum that was calculated.
     */
    public static byte calculateChecksum(byte[] data, int offset, int length) {
        if (offset < 0)
            throw new IllegalArgumentException("Offset cannot be lower than zero!");
        // A negative length means "to the end of the array". For example, data of length 10 with
        // offset 1 gives a length of 9.
        if (length < 0)
            length = data.length - offset;
        if (Objects.requireNonNull(data).length - offset < length)
            throw new IllegalArgumentException("Combination of offset and length would result " +
                    "in out-of-bounds array indexation!");

        // The result is the XOR of all bytes in the range. An empty range gives 0.
        byte checksumResult = 0;
        for (int i = 0; i < length; ++i)
            checksumResult ^= data[offset + i];
        return checksumResult;
    }

    /**
     * @return Calculated checksum.
     */
    public byte calculateChecksum() {
        byte[] dataBytes = toString(false).getBytes(StandardCharsets.UTF_8);
        // This starts at index 1, so the leading '$' is skipped. The checksum covers the talker,
        // the sentence ID, the commas and the fields, but not the '*' suffix, and it matches the
        // value that toString(true) appends.
        return calculateChecksum(dataBytes, 1, dataBytes.length - 1);
    }

    /**
     * @param withChecksum Whether to include the checksum.
     * @return the NMEA sentence
     */
    public String toString(boolean withChecksum) {
        // A null talker is written as nothing, so "$" is followed directly by the sentence ID.
        String prefix = "$" + (talker != null ? talker : "") + sentence;
        // The comma comes right after the ID, even when there are no fields, so a message with no
        // fields serializes as "$ID,".
        prefix += ",";
        // This local variable hides the sentence field. From here on, "sentence" means the
        // assembled string.
        String sentence = prefix + String.join(",", dataparts);
        if (withChecksum) {
            byte[] dataBytes = sentence.getBytes(StandardCharsets.UTF_8);
            // The checksum byte is written as two upper-case hex digits after '*', the form that
            // parse accepts.
            return sentence + "*" +
                    Hex.encodeHexString(new byte[]{calculateChecksum(dataBytes, 1, -1)}).toUpperCase();
        } else
            return sentence;
    }

    /**
     * Get whether an nmea messages field has data available.
     *
     * @param index Index of the to-be-inspected field.
     * @return Whether the queried message data field has available data.
     */
    public boolean getHasField(int index) {
        // An index outside the array is treated as having no data, so no exception is thrown.
        if (index < 0)
            return false;
        if (index >= dataparts.length)
            return false;
        String datapart = dataparts[index];
        // Null and empty strings both count as absent. Parsed empty fields such as the middle one
        // in "1,,3" are empty strings.
        return datapart != null && !datapart.isEmpty();
    }

    /**
     * Ensure the NMEA message has at least the given amount of fields.
     *
     * @param fields Amount of fields.
     * @return Fields, which may be the same as the current message's fields, or a new fields array.
     */
    public String[] ensureFieldCount(int fields) {
        // The array only ever grows. A request at or below the current length returns the existing
        // array unchanged. For example, fields ["a","b","c"] with a request for 5 become
        // ["a","b","c","",""] in a new array. Any reference obtained earlier from
        // getDataPartsBacking then points to the old array.
        if (dataparts.length < fields) {
            String[] newfields = new String[fields];
            System.arraycopy(dataparts, 0, newfields, 0, dataparts.length);
            Arrays.fill(newfields, dataparts.length, fields, "");
            dataparts = newfields;
        }
        return dataparts;
    }

    @Override
    public String toString() {
        // This uses the per-instance flag, which is false by default, so plain toString omits the
        // checksum unless setIncludeChecksum(true) was called.
        return toString(includeChecksum);
    }

    /**
     * Insert multiple new fields at the start of given offset.
     *
     * @param offset Where to put the new fields; existing fields from this offset onward are shifted back. Fields are
     * added at the end if this is set past the current length of this object's fields.
     * @param fields Fields to insert.
     */
    protected void insertFields(int offset, Collection<String> fields) {
        Objects.requireNonNull(fields);
        if (offset < 0)
            throw new IllegalArgumentException("Offset must be zero or greater!");

        int prevLength = this.dataparts.length;
        int requiredLength = prevLength + fields.size();
        // Inserting past the end also reserves the gap. For example, ["a","b","c"] with offset 5
        // and ["x"] needs 3 + 1 + 2 = 6 slots and becomes ["a","b","c","","","x"].
        if (offset > prevLength)
            requiredLength += offset - prevLength;
        // After this call the dataparts field may point to a new array, and fieldsBacking is that
        // current array.
        String[] fieldsBacking = ensureFieldCount(requiredLength);

        // shift data in memory
        if (offset < prevLength)
            System.arraycopy(fieldsBacking, offset, fieldsBacking, offset + fields.size(), prevLength - offset);

        // overwrite data in memory
        int relOffset;
        // This fills the opened slots. For example, ["a","b","c"] with offset 1 and ["x","y"]
        // grows to 5, the shift copies "b","c" to indices 3 and 4, and the writes give
        // ["a","x","y","b","c"].
        Iterator<String> iterator = fields.iterator();
        for (relOffset = 0; iterator.hasNext(); ++relOffset)
            fieldsBacking[offset + relOffset] = iterator.next();
    }

    /**
     * Overwrite multiple fields at given offset.
     *
     * @param offset Start writing from this field
     * @param fields Fields.
     */
    protected void overwriteFields(int offset, Collection<String> fields) {
        Objects.requireNonNull(fields);
        if (offset < 0)
            throw new IllegalArgumentException("Offset must be zero or greater!");

        int prevLength = this.dataparts.length;
        // The array grows only when offset plus count goes past the end, and it is never shrunk.
        // For example, ["a","b","c"] with offset 2 and ["x","y"] becomes ["a","b","x","y"]. With
        // offset 0 and ["x"], it becomes ["x","b","c"].
        int requiredLength = offset + fields.size();
        String[] fieldsBacking = ensureFieldCount(requiredLength);

        int relOffset;
        Iterator<String> iterator = fields.iterator();
        for (relOffset = 0; iterator.hasNext(); ++relOffset)
            fieldsBacking[offset + relOffset] = iterator.next();
    }

    /**
     * Get this object's the array backing the data parts. Changes in this array are seen in this object.
     *
     * @return this object's data fields array backing
     */
    public String[] getDataPartsBacking() {
        // The returned array stays live only until a later call that grows the fields replaces it.
        return dataparts;
    }

    /**
     * Get whether to include the checksum in the {@link #toString()} method.
     *
     * @return the includeChecksum
     * @see #toString()
     * @see #includeChecksum
     */
    public boolean getIncludeChecksum() {
        return includeChecksum;
    }

    /**
     * Get creation time of this object in arbitrary nanos. Arbitrary nanos are relative timings of nanosecond precision
     * since an arbitrary point of time.
     *
     * @return creation time
     * @see System#nanoTime()
     */
    public long getMessageCreationTimeArbitraryNanos() {
        return creation_time_arbitrary_nanos;
    }

    /**
     * Get creation time of this object as nanoseconds since system (kernel) boot time.
     *
     * @return creation time as nanos since boot
     * @see BootTime
     */
    public long getMessageCreationTimeNanosSinceBoot() {
        return creation_time_since_boot_nanos;
    }

    /**
     * Get creation time of this object as classic system epoch millis.
     *
     * @return creation time
     * @see System#currentTimeMillis()
     */
    public long getMessageCreationTimeSystemMillis() {
        return creation_time_sys_millis;
    }

    /**
     * Get the name/type/tag/sentence of this NMEA message.
     *
     * @return the sentence
     */
    public String getSentence() {
        return sentence;
    }

    /**
     * Return this messages talker.
     *
     * @return the talker
     */
    public String getTalker() {
        return talker;
    }

    /**
     * Set whether to include the checksum in the {@link #toString()} method.
     *
     * @param includeChecksum the includeChecksum to set
     * @see #toString()
     * @see #includeChecksum
     */
    public void setIncludeChecksum(boolean includeChecksum) {
        // This affects only toString(). The parse check and toString(boolean) do not read this
        // flag.
        this.includeChecksum = includeChecksum;
    }

    /**
     * Set creation time of this object in arbitrary nanos. Arbitrary nanos are relative timings of nanosecond precision
     * since an arbitrary point of time.
     *
     * @param creation_time_arbitrary_nanos the creation_time_arbitrary_nanos to set
     * @see System#nanoTime()
     */
    public void setMessageCreationTimeArbitraryNanos(long creation_time_arbitrary_nanos) {
        this.creation_time_arbitrary_nanos = creation_time_arbitrary_nanos;
    }

    /**
     * Set creation time of this object as nanoseconds since system (kernel) boot time.
     *
     * @param creation_time_since_boot_nanos the creation_time_since_boot_nanos to set
     * @see BootTime
     */
    public void setMessageCreationTimeNanosSinceBoot(long creation_time_since_boot_nanos) {
        this.creation_time_since_boot_nanos = creation_time_since_boot_nanos;
    }

    /**
     * Set creation time of this object as classic system epoch millis.
     *
     * @param creation_time_sys_millis the creation_time_sys_millis to set
     * @see System#currentTimeMillis()
     */
    public void setMessageCreationTimeSystemMillis(long creation_time_sys_millis) {
        this.creation_time_sys_millis = creation_time_sys_millis;
    }

    /**
     * Set the talker of this NMEA message.
     *
     * @param talker the talker to set
     */
    public void setTalker(String talker) {
        // A null talker is allowed. toString then writes nothing before the sentence ID, and the
        // checksum changes to match.
        this.talker = talker;
    }

}
