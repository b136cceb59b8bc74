/*
 * Finds one NMEA sentence in a byte range. It checks for the '$' start byte, scans for the first
 * \r\n pair inside the range and wraps the sentence, line ending included, in an NMEAFrame. If the
 * range runs out first, it throws IncompleteFrameException so callers can wait for more data.
 */
package nl.zendefen.core.parsing.frames.parsers;

import java.util.Objects;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.parsing.frames.NMEAFrame;

public class NMEAFrameParser implements IFrameParser {

public static final String frameType = "NMEA";

/**
 * Checks for a NMEA protocol start byte ('$') to find a message and searches for the terminating '\r\n'.
 * Warning: it does not check for the checksum presence because its existence is not guaranteed!
 * */
@Override
public IFrame decodeFrame(byte[] data, int startOffset, int maxlen) throws IncompleteFrameException, PreambleMismatchException {
	Objects.requireNonNull(data, "Cannot parse NMEA from null byte array!");
	if(startOffset >= data.length)
		throw new IllegalArgumentException("Startoffset may not be equal to or greater than data.length!");
	// Exclusive end of the search range, which must not pass the end of the array.
	int maxIdx = startOffset + maxlen;
	if(maxIdx > data.length)
		throw new IllegalArgumentException("Combination of startOffset and maxlen results in out-of-bounds array index!");
	final int minimumFrameSize = getMinimalFrameSize();
	if(maxlen < minimumFrameSize)
		throw new IncompleteFrameException("NMEA", maxlen, minimumFrameSize);
	if(data[startOffset] != '$')
		throw new PreambleMismatchException("NMEA");

	// Search for newlines. If newline in data -> done. If at end of buffer -> throw notEnoughDataException
	int i = startOffset + 1;

	// Stops when the pair data[i-1], data[i] is \r\n, leaving i on the '\n', and never reads at or
	// past maxIdx. For example, "$GP\r\n" at offset 0 stops at i = 4, and the frame length is 4 -
	// 0 - 1 + 2 = 5 bytes.
	while(i < maxIdx && (data[i-1] != '\r' || data[i] != '\n')) {
		++i;
	}

	// We found a '\r\n' newline!
	if(i != maxIdx)
		return new NMEAFrame(data, startOffset, i - startOffset -1 + 2); // The frame includes the '\r\n'

	// -1 as the expected size means the needed length is unknown, because no line ending was
	// found.
	throw new IncompleteFrameException("NMEA", maxlen, -1); // notEnoughData!
}

@Override
public int getMinimalFrameSize() {
	return 3;
}

@Override
public String getFrameType() {
	return frameType;
}

@Override
public byte[] getPreamble() {
	return new byte[]{'$'};
}
}
