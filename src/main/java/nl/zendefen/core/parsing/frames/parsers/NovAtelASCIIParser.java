/*
 * Extracts one NovAtel ASCII frame. It checks the '#' preamble, then scans until a byte fails
 * Text.isASCIIHuman or is '\n', and requires the byte after that stop to be '\n'. The resulting
 * NovatelASCIIFrame covers only the bytes before the stopping byte. Running out of range is
 * reported as an incomplete frame, and any other ending as garbled data.
 */
package nl.zendefen.core.parsing.frames.parsers;

import java.util.Objects;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.parsing.frames.NovatelASCIIFrame;
import nl.zendefen.core.utils.Text;

public class NovAtelASCIIParser implements IFrameParser {

//NovAtel ASCII messages start with '#' and end with CR/LF (\r\n)

private static final String logtag = "NovAtelASCIIParser";

public static final byte[] PREAMBLE = new byte[]{'#'};

@Override public byte[] getPreamble() { return PREAMBLE; }

/**
 * Starts at the given offset of the given byte array. Decodes 1 frame.
 * @param data data to decode
 * @param offset offset in the given buffer where the frame starts
 * @param maxlen Max bytes to be consumed to decode the frame.
 *               If offset + maxlen exceeds data.length, an {@link java.lang.IllegalArgumentException} is thrown.
 * @return a {@link IFrame} with the decoded frame, without the line ending.
 * @throws FrameParserException Throws an {@link IncompleteFrameException} if not enough data is provided, otherwise specific frame-decoding errors such as a {@link PreambleMismatchException}.*/
@Override
public IFrame decodeFrame(byte[] data, int offset, int maxlen) throws FrameParserException {
	Objects.requireNonNull(data);
	// Keeps offset plus maxlen within the array.
	if(maxlen > data.length - offset)
		throw new IllegalArgumentException("Startoffset/Length out of range!");
	final int minimumFrameSize = getMinimalFrameSize();
	if(maxlen < minimumFrameSize)
		throw new IncompleteFrameException(getFrameType(), maxlen, minimumFrameSize);
	if(data[offset] != PREAMBLE[0])
		throw new PreambleMismatchException(getFrameType());

	// The loop tests the byte before bytesIdx, so bytesIdx always sits one past the byte just
	// checked, and the last byte it can test is at maxIdx - 2.
	int bytesIdx = offset + 1;
	final int maxIdx = offset + maxlen;

	// Loop until we hit the end, a non-printable character or a line breaker
	while(bytesIdx < maxIdx && Text.isASCIIHuman((char) data[bytesIdx-1]) && data[bytesIdx-1] != '\n') {
		bytesIdx++;
	}
	// Must be checked before reading data[bytesIdx], which lies outside the range when bytesIdx
	// equals maxIdx.
	if(bytesIdx == maxIdx) {
		//Abrupt end of frame
		throw new IncompleteFrameException(getFrameType(), maxlen, -1);
	}
	else if(data[bytesIdx] != '\n') {
		//Not ended with \r\n, so the message is broken.
		throw new FrameParserException(getFrameType(), "NovAtelASCIIMessage contains garbled data");
	}

	// The length leaves out the stopping byte at bytesIdx - 1 and the '\n' after it; e.g. with
	// offset 0 and the stop at index 5, the frame covers bytes 0 to 4, a length of 5.
	return new NovatelASCIIFrame(data, offset, bytesIdx -1 - offset);
}

@Override
public int getMinimalFrameSize() {
	return 3; //Smallest message: the preamble followed by "\r\n"
}

@Override
public String getFrameType() {
	return NovatelASCIIFrame.FRAMETYPE;
}
}
