/*
 * Treats a range of a caller-owned byte array as one NovAtel ASCII frame. The constructor decodes
 * that range to a String and parses it into a NovatelASCIIMessage once. The getters return those
 * cached results or a buffer over the same array.
 */
package nl.zendefen.core.parsing.frames;

import java.nio.ByteBuffer;
import java.util.Objects;

import nl.zendefen.core.gps.novatel.messages.ascii.NovatelASCIIMessage;
import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;

/**
 * This class contains functionality to parse NovAtel ASCII messages.
 * */
public class NovatelASCIIFrame implements IFrame {

public static final String FRAMETYPE = "NovAtelASCIIMessage";

private final byte[] data;
private final int offset;
private final int length;

private final String decoded_text;
private final NovatelASCIIMessage decoded_wrapper;


public NovatelASCIIFrame(byte[] bytes, int offset, int length) throws FrameParserException {
	this.data = Objects.requireNonNull(bytes);
	if(length > bytes.length - offset)
		throw new IllegalArgumentException("Index/Length out of range!");
	this.offset = offset;
	this.length = length;

	// new String(byte[], int, int) uses the platform default charset, and the whole given range
	// becomes the text.
	this.decoded_text = new String(this.data, this.offset, this.length);
	// Parsing happens eagerly, so anything NovatelASCIIMessage.parse throws propagates out of the
	// constructor and no frame is created.
	this.decoded_wrapper = NovatelASCIIMessage.parse(this.decoded_text, true);
}


@Override
public ByteBuffer getBuffer() {
	// Wraps the caller's array without copying, limited to this frame's range.
	return ByteBuffer.wrap(this.data, this.offset, this.length);
}

@Override
public void assertValid() throws Exception {
	//TODO implement
}

public String getASCII(){
	return this.decoded_text;
}


@Override
public int getFrameLengthBytes() {
	return this.length;
}

@Override
public String getFrameType() {
	return FRAMETYPE;
}

public NovatelASCIIMessage getMessage(){
	return this.decoded_wrapper;
}

@Override
public String toString(){
	//ASCII is human-friendly, return it as such.
	return this.decoded_text;
}

}
