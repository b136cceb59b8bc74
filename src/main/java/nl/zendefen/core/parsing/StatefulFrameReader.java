/*
 * Buffers a byte stream that arrives in arbitrary chunks and extracts complete frames from it with
 * a StatelessFrameReader. submitBuffer appends each chunk to one growing array. readFrames looks
 * for the earliest preamble of any parser the stateless reader exposes and hands the bytes from
 * there to the stateless reader. When frames come back, it drops everything up to the end of the
 * last frame. Bytes after that end stay buffered, so a frame split across chunks is completed by a
 * later submitBuffer followed by another readFrames call.
 */
package nl.zendefen.core.parsing;

import java.util.Objects;

import nl.zendefen.core.Logger;

/**
 * Facilitates reading frames from a byte buffer in which the end of the frame was not read into the buffer yet, or
 * in which no frames could be found yet before more data is written into the buffer.
 */
public class StatefulFrameReader {
    private final static String logtag = "StatefulFrameReader";
    private StatelessFrameReader internal_reader;
    /**
     * Accumulated unparsed bytes; null before the first submit and after a read that consumed
     * everything, which readFrames and getCurrentBufferSize treat like an empty array.
     */
    private byte[] bytes;
    /**
     * Position of the last preamble found while no frame could be completed, so the next
     * readFrames call starts its scan there instead of at 0; reset to 0 whenever frames are
     * returned.
     */
    private int startOffset = 0;

    public StatefulFrameReader(StatelessFrameReader internal_reader )
    {
        this.internal_reader = Objects.requireNonNull(internal_reader, "A stateless framereader instance is required by the stateful framereader!");
    }

    /**
     * Appends maxlen bytes of buff starting at offset by allocating a new array of the old length
     * plus maxlen and copying both parts, so each call copies everything still buffered. A zero
     * length does nothing, while a negative one or a range past the end of buff is rejected before
     * the buffer is touched.
     */
    public void submitBuffer(byte[] buff, int offset, int maxlen)
    {
        Objects.requireNonNull(buff, "Cannot submit null byte buffer to StatefulFrameReader!");

        if (maxlen == 0) {
            return;
        }
        else if (maxlen < 0) {
            throw new IllegalArgumentException("Length must be greater than zero!");
        }
        else if (buff.length - offset < maxlen) {
            throw new IllegalArgumentException("Buffer size insufficient!");
        }

        int start = 0;

        if (bytes == null) {
            bytes = new byte[0];
        }
        else {
            start = bytes.length;
        }

        // Resize bytes to append more length to it
        byte[] bytes2 = new byte[start + maxlen];
        System.arraycopy(bytes, 0, bytes2, 0, start);
        bytes = bytes2;

        // Copy appending buffer to array
        System.arraycopy(buff, offset, bytes, start, maxlen);
    }

    /**
     * Appends the whole array; null is rejected with IllegalArgumentException and an empty array
     * only logs a warning.
     */
    public void submitBuffer(byte[] buff )
    {
        if (buff == null) {
            throw new IllegalArgumentException("Cannot submit nullptr buffer to StatefulFrameReader");
        }
        else if (buff.length == 0) {
            Logger.warning(logtag, "Empty buffer submitted to StatefulFrameReader");
            return;
        }

        submitBuffer(buff, 0, Objects.requireNonNull(buff).length);
    }

    /** Reads frames from the current internal buffer. The current internal buffer can be appended to using the submitBuffer
     * method.
     *
     * @apiNote If frames are returned after this method has been called, the internal buffer will be trimmed such that all raw
     * bytes up to the end of the last frame have been skipped. The length of the internal buffer will decrease.
     *
     * @return The frames obtained from the internal buffer.
     */
    public IFrame[] readFrames()
    {
        if (bytes == null || bytes.length == 0) {
            return new IFrame[0];
        }
        IFrameParser[] parsers = internal_reader.getParsers();

        int preambleOffset = Integer.MAX_VALUE;
        boolean preambleFound = false, continueSearch;

        // Find one of the preambles of the parsers held by the internal framereader
        for (int i = startOffset; i < bytes.length && !preambleFound; ++i) {
            continueSearch = true;

            for (int j = 0, len = bytes.length - i; j < parsers.length && continueSearch; ++j) {
                byte[] preamble = parsers[j].getPreamble();

                if (preamble == null || preamble.length > len) {
                    continue;
                }

                preambleFound = true;
                // Start searching for the amount of the remaining bytes, and stop
                // as soon as there's a discrepancy in the preamble
                for (int k = 0; k < preamble.length && preambleFound; ++k) {
                    if (preamble[k] != bytes[i + k]) {
                        preambleFound = false;
                    }
                }

                if (preambleFound) {
                    // Don't continue the search
                    continueSearch = false;
                    preambleOffset = i;
                }
            }
        }

        // Without a match startOffset keeps its previous value, so the stateless reader is still
        // given the range from there.
        if (preambleFound) {
            startOffset = preambleOffset;
        }

        // Read frames from the internal frame reader
        StatelessFrameReader.FrameReaderResult frres = internal_reader.readFrames(bytes, startOffset, bytes.length - startOffset);

        if (frres.firstFrameOffset > 0 && frres.firstFrameOffset != startOffset) {
            // Only reported in debug mode
            Logger.debug(logtag, "Internal frame parser skipped " + frres.firstFrameOffset + " at the beginning of the buffer!");
        }

        // If there is a frame, truncate the current buffer
        if (frres.frames.length > 0) {
            // Keeps only the bytes after the last frame: with 30 buffered bytes and endOffset 20,
            // trunc_len is 10 and bytes 20 to 29 move to the front. Otherwise the buffer is
            // cleared.
            if (frres.endOffset > 0 && frres.endOffset < bytes.length) {
                int trunc_len = bytes.length - frres.endOffset;
                byte[] trimmed_bytes = new byte[trunc_len];
                System.arraycopy(bytes, frres.endOffset, trimmed_bytes, 0, trunc_len);
                bytes = trimmed_bytes;
            }
            else {
                bytes = null;   // nothing left to keep
            }

            // Frame found, so start next frame read at beginning of array
            startOffset = 0;
        }

        return frres.frames;
    }

    /** Returns the current amount of bytes kept in the buffer. These bytes are full frames and potentially incomplete frames,
     * and will reduce after the readFrames method has returned frames. */
    public long getCurrentBufferSize() {
        if (bytes == null) {
            return 0;
        }
        else {
            return bytes.length;
        }
    }

    /**
     * Discards buffered bytes and the remembered scan position; leaves an empty array rather than
     * null, which the other methods handle the same way.
     */
    public void reset() {
        bytes = new byte[0];
        startOffset = 0;
    }
}
