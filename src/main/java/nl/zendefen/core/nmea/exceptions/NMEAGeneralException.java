/*
 * Thrown when an NMEA sentence cannot be interpreted; names the sentence and the reason. It is a
 * FrameParserException, so stream and string parsers pass it on as a parse failure.
 */
package nl.zendefen.core.nmea.exceptions;

import nl.zendefen.core.parsing.exceptions.FrameParserException;

public class NMEAGeneralException extends FrameParserException {
	public NMEAGeneralException(String sentence, String reason) {
		super("NMEA", reason + " Sentence: " + sentence);
	}
}
