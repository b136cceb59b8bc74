/*
 * Reads messages or frames of one kind from an input stream, one parse call at a time, and hands
 * them to its observable. requestStop makes running and later parse calls return; close releases
 * the stream when the parser owns it.
 */
package nl.zendefen.core.parsing.streams;

import java.io.IOException;
import java.io.InputStream;

import nl.zendefen.core.parsing.exceptions.FrameParserException;

public interface IStreamParser extends AutoCloseable {
	void setStream(InputStream stream, boolean ownsStream);

	/** Parses the next piece of the stream and returns how many items it published. */
	int parse() throws IOException, FrameParserException;

	void requestStop();
}
