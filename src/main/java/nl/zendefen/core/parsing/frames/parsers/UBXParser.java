/*
 * Bounds-checks a byte range for a UBX frame and hands the decoding itself to
 * UBXDecoder.decodeSingle; the preamble comes from UBXFrame.
 */
package nl.zendefen.core.parsing.frames.parsers;

import java.util.Arrays;
import java.util.Objects;

import nl.zendefen.core.gps.ubx.protocol.UBXDecoder;
import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;

public class UBXParser implements IFrameParser {


public static final String frameType = "UBX";

/**
 * Takes a byte array. Decodes 1 frame (after the offset) and returns it.
 * @param data data to decode
 * @param startOffset offset in the given buffer to start decoding the first frame at (often 0)
 * @param maxlen max bytes available for the frame; if negative, the rest of the buffer is used
 * @return the decoded frame
 * @throws IllegalArgumentException the start offset lies outside the buffer.*/
@Override
public IFrame decodeFrame(byte[] data, int startOffset, int maxlen) throws FrameParserException {
	Objects.requireNonNull(data, "Cannot parse UBX frame from null byte array!");
	if(startOffset >= data.length)
		throw new IllegalArgumentException("Startoffset must be lower than data.length!");
	// A negative maxlen means everything from startOffset to the end of the array; e.g. a 20-byte
	// array at offset 4 gives 16.
	if(maxlen < 0)
		maxlen = data.length - startOffset;
	final int minimumFrameSize = getMinimalFrameSize();
	// Rejects fewer than 8 available bytes before the decoder is called.
	if(maxlen < minimumFrameSize)
		throw new IncompleteFrameException("UBX", maxlen, minimumFrameSize);
	// The decoder only sees the maxlen window (clamped to the buffer), so decoding cannot read past it.
	final int end = startOffset + Math.min(maxlen, data.length - startOffset);
	return UBXDecoder.decodeSingle(Arrays.copyOfRange(data, startOffset, end), 0);
}

@Override
public int getMinimalFrameSize() { return 8; }

@Override public String getFrameType() { return frameType; }

@Override public byte[] getPreamble() { return UBXFrame.ubx_frame_preamble; }
}
