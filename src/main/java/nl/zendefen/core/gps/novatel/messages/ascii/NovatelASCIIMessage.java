/*
 * Represents one full NovAtel ASCII log frame: ten typed header fields plus the raw
 * comma-separated data fields. It can also write the frame back out as text. parse checks the '#'
 * and ';' tags, strips the optional '*' checksum, splits header and data, and builds a base
 * instance. It then hands that instance to a sentence-specific subclass, or returns it unchanged
 * for unknown sentences. Subclasses read data through getField and change it through setField,
 * which drops the cached checksum whenever a field really changes. toString rebuilds the frame
 * from the typed fields and, when asked, appends the cached checksum or eight zeros.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import nl.zendefen.core.gps.Constants;
import nl.zendefen.core.gps.novatel.bitfields.ReceiverStatus;
import nl.zendefen.core.gps.novatel.enums.TimeStatus;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.timing.clocks.BootTime;
import nl.zendefen.core.utils.Hex;

public class NovatelASCIIMessage {
    
    public static final char TAG_START_ASCIIHEADER = '#';
    public static final char TAG_START_CHECKSUM = '*';
    public static final char TAG_START_DATA = ';';
    public static final char DELIMITER = ',';
    
    /**
     * A header must split into exactly this many comma-separated fields. The OFFSET_ASCIIHDR
     * constants below are indexes into that array, in frame order.
     */
    public static final int FIELDCOUNT_ASCIIHDR = 10;
    
    public static final int OFFSET_ASCIIHDR_SENTENCE = 0;
    public static final int OFFSET_ASCIIHDR_PORT = 1;
    public static final int OFFSET_ASCIIHDR_SEQUENCENUM = 2;
    public static final int OFFSET_ASCIIHDR_IDLE_TIME_PERC = 3;
    public static final int OFFSET_ASCIIHDR_TIME_STATUS = 4;
    public static final int OFFSET_ASCIIHDR_WEEK = 5;
    public static final int OFFSET_ASCIIHDR_WEEK_SECONDS = 6;
    public static final int OFFSET_ASCIIHDR_RECEIVER_STATUS = 7;
    public static final int OFFSET_ASCIIHDR_RESERVED = 8;
    public static final int OFFSET_ASCIIHDR_RECEIVER_SW_VER = 9;
    
    /**
     * The three creation timestamps come from different clocks and are taken whenever an instance
     * is built, including by the copy constructors. A copy therefore gets its own, slightly later,
     * timestamps rather than those of its source.
     */
    private final long creation_time_unix_millis;
    private final long creation_time_arbitrary_nanos;
    private final long creation_time_since_boot_nanos;
    /**
     * Decides whether the no-argument toString appends a checksum. parse sets it only when a
     * checksum was present and validate_checksum was true.
     */
    private boolean includeChecksum = false;
    
    private final String sentence;
    private final String port;
    private final long sequence;
    private final float idle_time;
    private final TimeStatus time_status;
    private final long week;
    private final double week_seconds;
    private final int receiver_status;
    private final int reserved;
    private final int receiver_sw_version;
    /**
     * Not final, because the copy-with-new-data constructor replaces it after chaining. The plain
     * copy constructor shares this array rather than copying it, and getBackingData returns it as
     * is.
     */
    private String[] parts;
    /**
     * Either eight characters or null. When it is null, toString(true) appends eight zeros
     * instead.
     */
    private String checksum_cached = null;
    
    public NovatelASCIIMessage(String sentence, String port, long sequence, float idle_time,
                               TimeStatus time_status, long week, float week_seconds,
                               int receiver_status, int reserved, int receiver_sw_version,
                               String[] data) {
        this(sentence, port, sequence, idle_time, time_status, week, week_seconds,
            receiver_status, reserved, receiver_sw_version, data, null);
    }
    
    public NovatelASCIIMessage(String sentence, String port, long sequence, float idle_time,
                               TimeStatus time_status, long week, float week_seconds,
                               int receiver_status, int reserved, int receiver_sw_version,
                               String[] data, String cached_checksum) {
        this.creation_time_unix_millis = System.currentTimeMillis();
        this.creation_time_arbitrary_nanos = System.nanoTime();
        this.creation_time_since_boot_nanos = BootTime.getNanosSinceBoot();
        
        // A cached checksum must be exactly eight characters. Null means none is cached and is
        // always accepted.
        if(cached_checksum != null && cached_checksum.length() != 8)
            throw new IllegalArgumentException("NovAtel ASCII checksum must consist of 8 characters!");
        
        this.sentence = Objects.requireNonNull(sentence);
        this.port = Objects.requireNonNull(port);
        this.sequence = sequence;
        this.idle_time = idle_time;
        this.time_status = Objects.requireNonNull(time_status);
        this.week = week;
        this.week_seconds = Double.parseDouble(Float.toString(week_seconds));
        this.receiver_status = receiver_status;
        this.reserved = reserved;
        this.receiver_sw_version = receiver_sw_version;
        // The data array is kept by reference, so later setField calls write into the caller's
        // array.
        this.parts = Objects.requireNonNull(data);
        this.checksum_cached = cached_checksum;
    }
    
    /**
     * Copies every field of the source, including includeChecksum and the cached checksum, but
     * shares the same data array. A setField on either instance is therefore visible in both.
     */
    public NovatelASCIIMessage(NovatelASCIIMessage source) {
        
        Objects.requireNonNull(source);
        
        this.creation_time_unix_millis = System.currentTimeMillis();
        this.creation_time_arbitrary_nanos = System.nanoTime();
        this.creation_time_since_boot_nanos = BootTime.getNanosSinceBoot();
        
        this.sentence           = source.sentence;
        this.port               = source.port;
        this.sequence           = source.sequence;
        this.idle_time          = source.idle_time;
        this.time_status        = source.time_status;
        this.week               = source.week;
        this.week_seconds       = source.week_seconds;
        this.receiver_status    = source.receiver_status;
        this.reserved           = source.reserved;
        this.receiver_sw_version= source.receiver_sw_version;
        this.parts              = source.parts;
        this.includeChecksum    = source.includeChecksum;
        this.checksum_cached    = source.checksum_cached;
    }
    
    public NovatelASCIIMessage(NovatelASCIIMessage source, String[] new_data) {
        this(source);
        // Gives the new message its own data array. The includeChecksum flag and cached checksum
        // copied from the source are kept as they were.
        this.parts = Objects.requireNonNull(new_data);
    }
    
    public NovatelASCIIMessage(String[] header, String[] data) {
        this(header, data, null);
    }
    
    /**
     * Builds the message from already split header text. Sequence, week, idle time, seconds and
     * software version are parsed as decimal numbers with the standard parsers. A malformed number
     * therefore raises NumberFormatException from this constructor rather than a
     * FrameParserException.
     */
    public NovatelASCIIMessage(String[] header, String[] data, String cached_checksum) {
        
        Objects.requireNonNull(header);
        Objects.requireNonNull(data);
        
        this.creation_time_unix_millis = System.currentTimeMillis();
        this.creation_time_arbitrary_nanos = System.nanoTime();
        this.creation_time_since_boot_nanos = BootTime.getNanosSinceBoot();
        
        if(cached_checksum != null && cached_checksum.length() != 8)
            throw new IllegalArgumentException("NovAtel ASCII checksum must consist of eight characters!");
        this.checksum_cached = cached_checksum;
        
        // A wrong field count is rejected with IllegalArgumentException before any field is
        // parsed. For example, a header missing one comma splits into nine fields and is rejected.
        if(header.length != FIELDCOUNT_ASCIIHDR)
            throw new IllegalArgumentException("Novatel ASCII header must consist of " + FIELDCOUNT_ASCIIHDR + " fields!");
        
        this.sentence           = header[OFFSET_ASCIIHDR_SENTENCE];
        this.port               = header[OFFSET_ASCIIHDR_PORT];
        this.sequence           = Long.parseLong(header[OFFSET_ASCIIHDR_SEQUENCENUM]);
        this.idle_time          = Float.parseFloat(header[OFFSET_ASCIIHDR_IDLE_TIME_PERC]);
        this.time_status        = TimeStatus.fromASCII(header[OFFSET_ASCIIHDR_TIME_STATUS]);
        this.week               = Long.parseLong(header[OFFSET_ASCIIHDR_WEEK]);
        this.week_seconds       = Double.parseDouble(header[OFFSET_ASCIIHDR_WEEK_SECONDS]);
        this.receiver_sw_version= Integer.parseInt(header[OFFSET_ASCIIHDR_RECEIVER_SW_VER]);
        // Receiver status and reserved are decoded from hex text, unlike the decimal numeric
        // fields above.
        this.receiver_status    = Hex.decodeHexInt(header[OFFSET_ASCIIHDR_RECEIVER_STATUS]);
        this.reserved           = Hex.decodeHexInt(header[OFFSET_ASCIIHDR_RESERVED]);
        this.parts              = data;
    }
    
    /**
     * Parses a given string and converts it to a NovatelASCII message.
     * If a checksum is present and validate_checksum is set, the checksum must consist of
     * eight characters; it is then kept with the message and included when the message is
     * converted back to a string. The checksum value itself is not verified.
     *
     * @param inputString the frame to interpret
     * @param validate_checksum whether a given checksum is checked for its length and kept
     * @return a NovatelASCII message instance
     * @throws FrameParserException if the frame is malformed
     */
    public static NovatelASCIIMessage parse(String inputString, boolean validate_checksum) throws FrameParserException {
        
        Objects.requireNonNull(inputString); // no frame, no party
        
        // Is the start of this frame correct?
        if(inputString.indexOf(TAG_START_ASCIIHEADER) != 0)
            throw new PreambleMismatchException("Novatel ASCII (non-abbreviated) sentences must start with a hashtag (#)!");
        
        // Is there at least a start-of-data tag?
        int start_of_data_tag_position = inputString.indexOf(TAG_START_DATA);
        // The first ';' ends the header, so any later ';' stays inside the data text.
        if(start_of_data_tag_position == -1)
            throw new FrameParserException("NovAtelASCIIMessage", "Novatel ASCII (non-abbreviated) sentences must include a start-of-data tag (" + TAG_START_DATA + ")!");
        
        // Find checksum and strip it if present
        int start_of_checksum_tag_position = inputString.lastIndexOf(TAG_START_CHECKSUM);
        // Index 1 skips the leading '#'. For "#A,...;x,y*0123ABCD", header_part is "A,..." and
        // data_part is "x,y". The checksum tag is the last '*', so a '*' inside the data does not
        // cut the data short.
        String header_part = inputString.substring(1, start_of_data_tag_position);
        // Without a '*', the data runs to the end of the input.
        String data_part = inputString.substring(start_of_data_tag_position + 1, (start_of_checksum_tag_position != -1 ? start_of_checksum_tag_position : inputString.length()));
        
        // Parse checksum (optional)
        String checksum = null;
        if(start_of_checksum_tag_position != -1) {
            
            // Everything after the last '*' becomes the checksum text. Its characters are never
            // compared with the frame contents.
            checksum = inputString.substring(start_of_checksum_tag_position + 1);
            
            // Only a length check, and only when validate_checksum is true. When it is false, any
            // checksum text is dropped and the message will not print one by default.
            if(validate_checksum && (checksum.length() != 8)) // checksum given, but not 8 letters -> error
                throw new IncompleteFrameException("NovAtelASCIIMessage", -1, -1);
            
        }
        
        // String.split drops trailing empty strings, so a data part of "a,b,," yields two fields.
        // An empty data part yields a single empty field, which hasField reports as absent.
        NovatelASCIIMessage result = new NovatelASCIIMessage(header_part.split(String.valueOf(DELIMITER)), data_part.split(String.valueOf(DELIMITER)));
        // The checksum is stored directly after construction because the two-argument constructor
        // leaves it null. The sentence names below are matched case-insensitively, and any
        // unlisted sentence returns this base instance.
        if(checksum != null && validate_checksum) {
            result.setIncludeChecksum(true);
            result.checksum_cached = checksum;
        }
        
        // send frame to specific parser, based on sentence string
        if(result.sentence.equalsIgnoreCase("BESTPOSA"))
            return new BESTPOSAMessage(result);
        else if(result.sentence.equalsIgnoreCase("PPPPOSA"))
            return new PPPPOSAMessage(result);
        else if(result.sentence.equalsIgnoreCase("PSRPOSA"))
            return new PSRPOSAMessage(result);
        else if(result.sentence.equalsIgnoreCase("RTKPOSA"))
            return new RTKPOSAMessage(result);
        else if(result.sentence.equalsIgnoreCase("PDPDOPA"))
            return new PDPDOPAMessage(result);
        else if(result.sentence.equalsIgnoreCase("TERRASTARSTATUSA"))
            return new TERRASTARSTATUSAMessage(result);
        else if(result.sentence.equalsIgnoreCase("TERRASTARINFOA"))
            return new TERRASTARINFOAMessage(result);
        else if(result.sentence.equalsIgnoreCase("INSATTA"))
            return new INSATTAMessage(result);
        else if(result.sentence.equalsIgnoreCase("INSPVAXA"))
            return new INSPVAXMessage(result);
        else if(result.sentence.equalsIgnoreCase("TIMEA"))
            return new TIMEAMessage(result);
        else if(result.sentence.equalsIgnoreCase("LBANDTRACKSTATA"))
            return new LBANDTRACKSTATAMessage(result);
        else if(result.sentence.equalsIgnoreCase("VERSIONA"))
            return new VERSIONAMessage(result);
        else if(result.sentence.equalsIgnoreCase("RAWDMIA"))
            return new RAWDMIAMessage(result);
        else if(result.sentence.equalsIgnoreCase("INSCALSTATUSA"))
            return new INSCALSTATUSAMessage(result);
        else
            return result;
    }
    
    /**
     * Converts GPS week and seconds-of-week into a Date. It adds whole weeks of 604800000 ms, then
     * the seconds scaled to milliseconds and truncated toward zero. For example, week 2 and 1.5
     * seconds give the GPS epoch plus 1209600000 ms plus 1500 ms. No leap-second correction is
     * applied.
     */
    public Date getDateTime() {
        
        long week_in_ms = this.getWeekNumber();
        double week_seconds_in_ms = this.getWeekSeconds();
        
        //We can do this because all GPS weeks are 604800 seconds exactly
        //There is no Daylight Savings considered.
        Date gpsTime = new Date(Constants.GPS_EPOCH.getTime());
        
        //gpsTime is now the GPS epoch, we now take the GPS epoch and add in each
        //complete week. There are 604800000 milliseconds in a GPS week.
        gpsTime.setTime(gpsTime.getTime() + (week_in_ms * 604800000L));
        
        //Now we add any additional partial weeks
        gpsTime.setTime(gpsTime.getTime() + (long)(week_seconds_in_ms * 1000.0));
        
        return gpsTime;
    }
    
    public ReceiverStatus getReceiverStatus() {
        // Builds a new ReceiverStatus on each call from the stored bit field.
        return new ReceiverStatus(this.receiver_status);
    }
    
    
    public String[] getDataCopy() {
        // Returns a copy, so changing it affects neither this message nor its cached checksum.
        // getBackingData returns the live array instead.
        return Arrays.copyOf(parts, parts.length);
    }
    
    public int getFieldCount() {
        return this.parts.length;
    }
    
    public String getField(int n) {
        // Valid indexes run from 0 to getFieldCount() - 1. Outside that range an
        // IllegalArgumentException is thrown instead of the array's own exception.
        if(n < 0 || n >= this.parts.length)
            throw new IllegalArgumentException("Index out of bounds");
        return this.parts[n];
    }
    
    protected void setField(int n, String value) {
        if(n < 0 || n >= this.parts.length)
            throw new IllegalArgumentException("Index out of bounds!");
        if(value == null)
            throw new IllegalArgumentException("Setting sentence parts to null is not allowed!");
        // Equal text keeps the cached checksum, so rewriting a field with the same value leaves
        // the toString output unchanged.
        if(this.parts[n].equals(value))
            return; // no need for setting the value, nor for invalidating the cached checksum
        this.parts[n] = value;
        // Any real change drops the cached checksum. Nothing in this class recomputes it, so
        // toString(true) then appends eight zeros.
        this.checksum_cached = null; // invalidate cached checksum, because the data has changed
    }
    
    public boolean hasField(int index) {
        // True only for an existing, non-null, non-empty field. An index past the end gives false
        // instead of an exception.
        if( (index < this.parts.length) && (this.parts[index] != null) && !this.parts[index].isEmpty())
            return true;
        else
            return false;
    }
    
    /*
     * Creates a complete novatel ASCII frame, ready for transmission.
     */
    public String toString(boolean include_checksum) {

        // Header fields are rebuilt from the parsed values using Java's own number formatting. The
        // output text can therefore differ from the parsed frame; for example, an idle time of 50
        // prints as "50.0".
        String result = "";
        
        // build header
        result += TAG_START_ASCIIHEADER;
        String[] outstrings = new String[FIELDCOUNT_ASCIIHDR];
        outstrings[OFFSET_ASCIIHDR_SENTENCE] = this.sentence;
        outstrings[OFFSET_ASCIIHDR_PORT] = this.port;
        outstrings[OFFSET_ASCIIHDR_SEQUENCENUM] = Long.toString(this.sequence);
        outstrings[OFFSET_ASCIIHDR_IDLE_TIME_PERC] = Float.toString(this.idle_time);
        outstrings[OFFSET_ASCIIHDR_TIME_STATUS] = this.time_status.ascii;
        outstrings[OFFSET_ASCIIHDR_WEEK] = Long.toString(this.week);
        outstrings[OFFSET_ASCIIHDR_WEEK_SECONDS] = Double.toString(this.week_seconds);
        outstrings[OFFSET_ASCIIHDR_RECEIVER_STATUS] = Hex.intToHex(this.receiver_status);
        outstrings[OFFSET_ASCIIHDR_RESERVED] = Hex.intToHex(this.reserved);
        outstrings[OFFSET_ASCIIHDR_RECEIVER_SW_VER] = Long.toString(this.receiver_sw_version);
        result += String.join(DELIMITER + "", outstrings);
        
        // add data
        result += TAG_START_DATA;
        // Data fields are joined as stored, so trailing empty fields that split dropped during
        // parsing do not reappear.
        result += String.join(DELIMITER + "", this.parts);
        
        // Only the argument decides whether a checksum is written, regardless of includeChecksum.
        // The cached checksum is used when present, otherwise eight zeros.
        if(include_checksum)
            result += TAG_START_CHECKSUM + (this.checksum_cached != null ? this.checksum_cached : "00000000");
        
        return result;
    }
    
    @Override
    public String toString() {
        // The default form follows includeChecksum, so a parsed frame whose checksum was kept
        // prints it again.
        return this.toString(this.includeChecksum);
    }
    
    public String[] getBackingData() {
        // Returns the live array. Writes through it bypass setField, so the cached checksum is not
        // dropped.
        return this.parts;
    }
    
    public String getCachedChecksum() {
        return this.checksum_cached;
    }
    
    public long getCreationTimeArbitraryNanos() {
        return this.creation_time_arbitrary_nanos;
    }
    
    public long getCreationTimeSinceBootNanos() {
        return this.creation_time_since_boot_nanos;
    }
    
    public long getCreationTimeUnixMillis() {
        return this.creation_time_unix_millis;
    }
    
    public float getIdleTimePercentage() {
        return this.idle_time;
    }
    
    public boolean getIncludeChecksum() {
        return this.includeChecksum;
    }
    
    public String getPort() {
        return this.port;
    }
    
    public long getReceiverSoftwareVersion() {
        return this.receiver_sw_version;
    }
    
    public String getSentence() {
        return this.sentence;
    }
    
    public long getSequenceId() {
        return this.sequence;
    }
    
    public TimeStatus getTimeStatus() {
        return this.time_status;
    }
    
    public long getWeekNumber() {
        return this.week;
    }
    
    public double getWeekSeconds() {
        return this.week_seconds;
    }
    
    /**
     * After data has been changed through getBackingData, this makes toString(true) stop appending
     * the old checksum.
     */
    public void invalidateCachedChecksum() {
        this.checksum_cached = null;
    }
    
    public void setIncludeChecksum(boolean include_checksum) {
        this.includeChecksum = include_checksum;
    }
}
