/*
 * Formats a byte array as text rows: an optional 16-digit hex offset, space-separated hex pairs,
 * and an optional text column where non-printable bytes show as '?'. getNumRows and
 * getMaxRowLength size the output, and getHexStrings fills one reused char buffer per row. The
 * Options object is mutable, shared through getOptions, and read afresh on every call. When
 * auto-increment is on, startOffset carries over between calls, so consecutive buffers show
 * continuous offsets.
 */
package nl.zendefen.core.utils;

import java.util.Objects;

/**
 * Produces paired hex-ascii output of byte sequences,
 * example: {@code 00 49 2A FE ?I*?}
 * May optionally include byte counter (offset),
 * example: {@code 00000000000000F0 00 49 2A FE ?I*?}
 */
public class HexAsciiWriter {
  /**
   * Never negative when set by the constructor. It grows by each buffer's length after
   * getHexStrings when auto-increment is enabled.
   */
  private long startOffset = 0;
  private final Options options = new Options();

  /**
   * Creates a new HexAsciiWriter instance that will begin counting from the specified offset.
   * The offset will always be a positive value.
   * @param offset Offset from which to start
   */
  public HexAsciiWriter(long offset) {
    if( offset < 0 ) {
      throw new IllegalArgumentException("Start offset may not be smaller than zero!");
    }

    startOffset = offset;
  }

  /**
   * Creates a new HexAsciiWriter instance that will start counting at zero.
   */
  public HexAsciiWriter() {
    this(0);
  }

  /**
   * Gets the number of rows required to write a buffer with the specified
   * number of bytes.
   * @param buflen Number of bytes in your buffer.
   * @return Number of display lines required.
   */
  public int getNumRows(int buflen) {
    if( buflen <= 0 ) return 0;

    // Ceiling division. For 20 bytes at 16 per row: 20/16 = 1, the remainder 4 is non-zero, so the
    // result is 2 rows.
    int rows = buflen / options.bytesPerRow;

    if( buflen % options.bytesPerRow != 0 ) ++rows;

    return rows;
  }

  /**
   * Gets the length of a display line in characters.
   * @return  Maximum length of line
   */
  int getMaxRowLength() {
    int maxLength = 0;

    if( options.includeOffset ) {
      // Byte.SIZE * 2 = 16 hex digits, enough for any 64-bit offset, plus one separator space: 17
      // characters.
      maxLength += Byte.SIZE * 2 + 1; // offset hex + space
    }

    // With the defaults (16 bytes, offset and text on) the total is 17 + 32 + 15 + 1 + 16 = 81
    // characters.
    maxLength += options.bytesPerRow * 2; // hex pairs
    maxLength += options.bytesPerRow - 1; // spaces between pairs

    if( options.enableTextView ) {
      maxLength += 1; // space before ascii line
      maxLength += options.bytesPerRow; // ascii line
    }

    return maxLength;
  }

  /**
   * Generates formatted display strings for the specified buffer.
   * Automatically increments the start offset if autoincrement is enabled.
   * @param buffer Buffer to create display lines for
   * @throws NullPointerException when the buffer is null
   * @return Array of display lines
   */
  public String[] getHexStrings(byte[] buffer) {
    Objects.requireNonNull(buffer);

    // An empty buffer yields no rows and does not advance startOffset.
    if( buffer.length == 0 ) return new String[0];

    int numRows = getNumRows(buffer.length);
    int maxStringLength = getMaxRowLength();

    String[] rowArray = new String[numRows];
    // Sized for the longest possible row and reused for every row. Each String copies only the
    // written prefix, so stale characters from earlier rows never leak into later ones.
    char[] rowChars = new char[maxStringLength];
    int strPtr;
    int bufPtr;
    int numBytes;

    for(int x = 0; x < numRows; ++x) {
      strPtr = 0;

      if( options.includeOffset ) {
        // Example: startOffset 0x100, 16 bytes per row, row x = 2 gives displayed offset 0x120.
        long displayOffset = startOffset + options.bytesPerRow * x;

        // Write offset
        long mask = 0xF000_0000_0000_0000L;

        // Emits 16 nibbles, most significant first. Shifting left by s*4 brings nibble s to the
        // top, the mask keeps only that nibble, and >>> 60 moves it down to 0..15. 0x120 prints as
        // 0000000000000120.
        for(int s = 0; s < 16; ++s) {
          // Do a move on our bit-mask, chop off the part
          // we need
          long offsetCut = displayOffset << s * 4 & mask;

          // Move to un-correct for mask, then convert the nibble to its hex char
          rowChars[strPtr++] = Hex.hexChar(( byte ) (offsetCut >>> 60));
        }

        rowChars[strPtr++] = ' ';
      }

      bufPtr = options.bytesPerRow * x;
      numBytes = options.bytesPerRow; // regular number of bytes per row

      // if the number of remaining bytes is smaller than our bytes per row, only write those
      if( numBytes > buffer.length - bufPtr ) {
        numBytes = buffer.length - bufPtr;
      }

      // hex pairs
      for(int b = 0; b < numBytes; ++b) {
        // A separator goes before every pair except the first, so there is no trailing space; this
        // matches the bytesPerRow - 1 spaces counted in getMaxRowLength.
        if( b > 0 ) rowChars[strPtr++] = ' ';

        byte bufByte= buffer[bufPtr++];

        // The byte is promoted to int before masking. For 0xFE the high nibble is 15 and the low
        // nibble is 14.
        rowChars[strPtr++] = Hex.hexChar(( byte ) ((bufByte & 0xF0) >> 4) );
        rowChars[strPtr++] = Hex.hexChar(( byte ) (bufByte & 0x0F) );
      }

      // ascii writeout
      if( options.enableTextView ) {
        rowChars[strPtr++] = ' ';

        for(int b = 0; b < numBytes; ++b) {
          // Indexed from the row start rather than bufPtr, because the hex loop has already moved
          // bufPtr to the end of the row.
          byte bufByte= buffer[options.bytesPerRow * x + b];

          // make sure we only write printable characters
          // everything below 33 is a control char or a space
          rowChars[strPtr++] = bufByte < 33 || bufByte >= 0x7F ? '?' : (char) bufByte; // cast to char without changing encoding
        }
      }

      // substring chopping + making string
      // we cannot fill the entire array and write i.e. maxStringLength because
      // we cannot know the min remaining length until loop ends.
      rowArray[x] = new String(rowChars, 0, strPtr);
    }

    if( options.autoIncOffset ) {
      // Advanced once by the whole buffer length after all rows are built, so every row of this
      // call uses the same starting offset.
      startOffset += buffer.length;
    }

    return rowArray;
  }

  /**
   * Returns the options object used to configure the class.
   * @return Options object
   */
  public Options getOptions() {
    // The live instance is returned, so changes made through it affect later calls on this writer.
    return options;
  }

  public static class Options {
    private boolean includeOffset = true;
    private boolean autoIncOffset = true;
    private boolean enableTextView = true;
    private int bytesPerRow = 16;

    /**
     * Sets the number of bytes per row. Must be greater than zero.
     * @param numBytesPerRow Number of bytes per row
     */
    public void setBytesPerRow(int numBytesPerRow) {
      // Zero would cause a division by zero in getNumRows, and negative values would break the row
      // arithmetic.
      if( numBytesPerRow <= 0 ) {
        throw new IllegalArgumentException("Bytes per row must be greater than zero!");
      }

      bytesPerRow = numBytesPerRow;
    }

    /**
     * Gets whether autoincrement of displayed offset is enabled. If enabled, the
     * displayed offset is automatically incremented by the number of bytes processed
     * by the HexAsciiWriter, after each call to {@code getHexStrings}.
     *
     * @return {@code true} if autoincrement enabled
     */
    public boolean getAutoIncrementOffset() {
      return autoIncOffset;
    }

    /**
     * Gets the number of bytes per row. Always greater than zero.
     * @return Number of bytes per row
     */
    public int getBytesPerRow() {
      return bytesPerRow;
    }

    /**
     * Gets whether the ascii display part is enabled.
     * @return True if the ascii representation will be added to each
     * row to write.
     */
    public boolean getEnableTextView() {
      return enableTextView;
    }

    /**
     * Gets whether the offset counter will be displayed.
     * @return True when the displayed offset will be included in
     * each row produced by getHexStrings().
     */
    public boolean getIncludeOffset() {
      return includeOffset;
    }

    /**
     * Sets whether the offset is incremented after the call to {@code getHexStrings}.
     * @param autoIncOffset
     */
    public void setAutoIncrementOffset(boolean autoIncOffset) {
      this.autoIncOffset = autoIncOffset;
    }

    /**
     * Sets whether the ascii representation will be written to
     * the rows returned.
     * @param enableTextView
     */
    public void setEnableTextView(boolean enableTextView) {
      this.enableTextView = enableTextView;
    }

    /**
     * Sets whether the offset will be displayed in the output.
     * @param includeOffset
     */
    public void setIncludeOffset(boolean includeOffset) {
      this.includeOffset = includeOffset;
    }
  }
}
