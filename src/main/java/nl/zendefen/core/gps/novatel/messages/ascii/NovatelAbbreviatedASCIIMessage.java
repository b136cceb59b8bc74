/*
 * Represents one NovAtel abbreviated ASCII frame. Its header starts with '%' and holds only
 * sentence, GPS week and seconds, followed by raw comma-separated data fields. parse checks the
 * preamble and the ';' tag, strips any '*' checksum without keeping it, and parses the three
 * header fields. It then hands INSPVASA sentences to their subclass and returns every other
 * sentence as the base instance. Unlike the full ASCII form, it has no setters, no checksum and no
 * way to write a frame back out.
 */
package nl.zendefen.core.gps.novatel.messages.ascii;

import java.util.Date;
import java.util.Objects;

import nl.zendefen.core.gps.Constants;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.timing.clocks.BootTime;

public class NovatelAbbreviatedASCIIMessage {
    
    private static final String FRAMETYPE = "NovatelAbbreviatedASCII";
    
    public static final char TAG_START_ABBRHEADER = '%';
    public static final char TAG_START_CHECKSUM = '*';
    public static final char TAG_START_DATA = ';';
    public static final char DELIMITER = ',';
    
    /**
     * The header must split into exactly these three fields, and the offsets index that array.
     */
    public static final int FIELDCOUNT_ABBRHDR = 3;
    public static final int OFFSET_ABBRHDR_SENTENCE = 0;
    public static final int OFFSET_ABBRHDR_WEEK = 1;
    public static final int OFFSET_ABBRHDR_SECONDS = 2;
    
    private final String sentence;
    private final long week;
    private final double seconds;
    private final String[] parts;
    
    /**
     * Taken from three clocks at construction. The copy constructor takes fresh values rather than
     * copying the source's.
     */
    private final long creation_time_unix_millis;
    private final long creation_time_arbitrary_nanos;
    private final long creation_time_since_boot_nanos;
    
    public NovatelAbbreviatedASCIIMessage(String sentence, long week, double week_seconds, String[] data) {
        this.creation_time_unix_millis = System.currentTimeMillis();
        this.creation_time_arbitrary_nanos = System.nanoTime();
        this.creation_time_since_boot_nanos = BootTime.getNanosSinceBoot();
        this.sentence = Objects.requireNonNull(sentence);
        this.week = week;
        this.seconds = week_seconds;
        // The data array is kept by reference, not copied.
        this.parts = Objects.requireNonNull(data);
    }
    
    public NovatelAbbreviatedASCIIMessage(NovatelAbbreviatedASCIIMessage source) {
        
        Objects.requireNonNull(source);
        
        this.creation_time_unix_millis = System.currentTimeMillis();
        this.creation_time_arbitrary_nanos = System.nanoTime();
        this.creation_time_since_boot_nanos = BootTime.getNanosSinceBoot();
        
        this.sentence = source.sentence;
        this.week = source.week;
        this.seconds = source.seconds;
        // Shares the source's data array. Since this class has no setters, both instances simply
        // read the same fields.
        this.parts = source.parts;
    }
    
    /**
     * Parses a given string and converts it to a NovAtel abbreviated ASCII message.
     * A trailing checksum, if present, is stripped from the data and not verified.
     *
     * @param input the frame to interpret
     * @return a NovAtel abbreviated ASCII message instance
     * @throws FrameParserException if the frame is malformed
     */
    public static NovatelAbbreviatedASCIIMessage parse(String input) throws FrameParserException {
        
        Objects.requireNonNull(input); // no frame, no party
        
        // is the start of this frame correct?
        if(input.isEmpty() || input.charAt(0) != TAG_START_ABBRHEADER)
            throw new PreambleMismatchException(FRAMETYPE);
        
        // is there at least a start-of-data tag?
        int start_of_data_tag_position = input.indexOf(TAG_START_DATA);
        if(start_of_data_tag_position == -1)
            throw new FrameParserException(FRAMETYPE, "NovAtel abbreviated ASCII sentences must include a start-of-data tag (" + TAG_START_DATA + ")!");
        
        // find checksum and strip it if necessary
        int start_of_checksum_tag_position = input.lastIndexOf(TAG_START_CHECKSUM);
        // Index 1 skips the '%', and the last '*' starts a checksum that is discarded. For
        // example, "%S,1,2.5;a,b*ABCD" gives header "S,1,2.5" and data "a,b".
        String header_part = input.substring(1, start_of_data_tag_position);
        String data_part = input.substring(start_of_data_tag_position + 1, (start_of_checksum_tag_position != -1 ? start_of_checksum_tag_position : input.length()));
        
        // parse header fields
        String[] header_parts = header_part.split(String.valueOf(DELIMITER));
        // A count other than three raises FrameParserException. A malformed week or seconds value
        // instead raises NumberFormatException from the parsers below.
        if(header_parts.length != FIELDCOUNT_ABBRHDR)
            throw new FrameParserException(FRAMETYPE, "NovAtel abbreviated ASCII header must consist of 3 fields (sentence,week,seconds)!");
        
        String sentence = header_parts[OFFSET_ABBRHDR_SENTENCE];
        long week = Long.parseLong(header_parts[OFFSET_ABBRHDR_WEEK]);
        double seconds = Double.parseDouble(header_parts[OFFSET_ABBRHDR_SECONDS]);
        
        // parse data fields
        String[] data_parts = data_part.split(String.valueOf(DELIMITER));
        // split drops trailing empty fields, so a data part of "a,," gives one field. Sentence
        // names are matched case-insensitively, and anything other than INSPVASA returns this base
        // instance.
        NovatelAbbreviatedASCIIMessage result = new NovatelAbbreviatedASCIIMessage(sentence, week, seconds, data_parts);
        
        // send frame to specific parser, based on sentence string
        if(result.sentence.equalsIgnoreCase("INSPVASA"))
            return new INSPVASAMessage(result);
        else
            return result;
    }
    
    /**
     * Performs the same conversion as the full ASCII message in one expression. For example, week
     * 1 and 0.25 seconds give the GPS epoch plus 604800000 ms plus 250 ms, with the seconds part
     * truncated toward zero.
     */
    public Date getDateTime() {
        Date gpsTime = new Date(Constants.GPS_EPOCH.getTime());
        gpsTime.setTime(gpsTime.getTime() + (this.week * 604800000L) + (long)(this.seconds * 1000.0));
        return gpsTime;
    }
    
    public int getFieldCount() {
        return this.parts.length;
    }
    
    public String getField(int n) {
        if(n < 0 || n >= this.parts.length)
            throw new IllegalArgumentException("Index out of bounds");
        return this.parts[n];
    }
    
    public boolean hasField(int index) {
        // Treats an index past the end, a null field or an empty field as absent, matching the
        // full ASCII form.
        if( (index < this.parts.length) && (this.parts[index] != null) && !this.parts[index].equals(""))
            return true;
        else
            return false;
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
    
    public String getSentence() {
        return this.sentence;
    }
    
    public long getWeekNumber() {
        return this.week;
    }
    
    public double getWeekSeconds() {
        return this.seconds;
    }
}
