/*
 * Adapts ApplanixFrame to IFrameParser for message frames. It differs from the group parser only
 * in the preamble it advertises, and the ApplanixFrame constructor does all decoding from the
 * given offset and maximum length.
 */
package nl.zendefen.core.parsing.frames.parsers;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;

public class ApplanixMessageParser implements IFrameParser {


@Override
public byte[] getPreamble() {
	return ApplanixFrame.PREAMBLE_MESSAGE;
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
	// The same fixed 12-byte minimum that the group parser reports.
	return 12;
}


}
