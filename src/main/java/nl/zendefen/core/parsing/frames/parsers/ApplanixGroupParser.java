/*
 * Adapts ApplanixFrame to IFrameParser for group frames. It advertises the group preamble and
 * leaves all validation and decoding to the ApplanixFrame constructor.
 */
package nl.zendefen.core.parsing.frames.parsers;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;

public class ApplanixGroupParser implements IFrameParser {

@Override
public byte[] getPreamble() {
	return ApplanixFrame.PREAMBLE_GROUP;
}

/**
 * See {@link IFrameParser#decodeFrame(byte[], int, int)}.
 * */
@Override
public IFrame decodeFrame(byte[] data, int offset, int maxlen) throws FrameParserException {
	return new ApplanixFrame(data, offset, maxlen);
}

@Override
public String getFrameType() {
	return "ApplanixGroup";
}

@Override
public int getMinimalFrameSize() {
	// A fixed 12-byte minimum reported to callers; decodeFrame does not consult it and leaves size
	// checks to ApplanixFrame.
	return 12;
}
}
