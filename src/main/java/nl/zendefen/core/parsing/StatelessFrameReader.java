/*
 * Cuts every complete frame out of one byte range using a list of frame parsers. At each position
 * the parsers whose preamble matches are tried in list order; a frame that decodes is taken and
 * scanning continues right after it, bytes no parser accepts are skipped, and the scan stops at the
 * first frame that is still incomplete so a stateful reader can wait for more bytes. Offsets in the
 * result are absolute positions in the given array.
 */
package nl.zendefen.core.parsing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;

public class StatelessFrameReader {

    /** Frames found in one range. */
    public static class FrameReaderResult {
        public IFrame[] frames;
        /** Absolute offset of the first frame, -1 without frames. */
        public int firstFrameOffset;
        /** Absolute offset just past the last frame; the start of the range without frames. */
        public int endOffset;
    }

    private final IFrameParser[] parsers;

    public StatelessFrameReader(List<IFrameParser> parsers) {
        this.parsers = Objects.requireNonNull(parsers).toArray(new IFrameParser[0]);
    }

    public IFrameParser[] getParsers() {
        return parsers;
    }

    public FrameReaderResult readFrames(byte[] data, int offset, int length) {
        Objects.requireNonNull(data);
        List<IFrame> frames = new ArrayList<>();
        int end = offset + length, i = offset;
        FrameReaderResult result = new FrameReaderResult();
        result.firstFrameOffset = -1;
        result.endOffset = offset;

        scan:
        while (i < end) {
            for (IFrameParser parser : parsers) {
                if (!preambleAt(data, i, end, parser.getPreamble()))
                    continue;
                try {
                    IFrame frame = parser.decodeFrame(data, i, end - i);
                    if (result.firstFrameOffset < 0)
                        result.firstFrameOffset = i;
                    frames.add(frame);
                    i += frame.getFrameLengthBytes();
                    result.endOffset = i;
                    continue scan;
                }
                catch (IncompleteFrameException e) {
                    break scan; // wait for more bytes
                }
                catch (FrameParserException e) {
                    // not a frame of this parser: try the next one
                }
            }
            ++i;
        }

        result.frames = frames.toArray(new IFrame[0]);
        return result;
    }

    private static boolean preambleAt(byte[] data, int pos, int end, byte[] preamble) {
        if (preamble == null || preamble.length > end - pos)
            return false;
        for (int k = 0; k < preamble.length; ++k)
            if (data[pos + k] != preamble[k])
                return false;
        return true;
    }
}
