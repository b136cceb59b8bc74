/*
 * Thin IFrameParser adapter for NovAtel binary frames. The preamble, type name and minimum size
 * all come from NovAtelBinaryFrame, and decodeFrame relies on that frame's constructor for every
 * bounds, preamble and length check.
 */
package nl.zendefen.core.parsing.frames.parsers;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.NovAtelBinaryFrame;

public class NovAtelBinaryParser implements IFrameParser {

@Override
public byte[] getPreamble() {
	return NovAtelBinaryFrame.PREAMBLE;
}

@Override
public IFrame decodeFrame(byte[] data, int offset, int maxlen) throws FrameParserException {
	// maxlen becomes the frame's available length, so a short buffer surfaces as
	// IncompleteFrameException from the constructor.
	return new NovAtelBinaryFrame(data, offset, maxlen);
}

@Override
public String getFrameType() {
	return NovAtelBinaryFrame.FRAMETYPE;
}

@Override
public int getMinimalFrameSize() {
	return NovAtelBinaryFrame.MINIMAL_FRAME_SIZE;
}
}
