/*
 * Parses one text line of a protocol into an IDataString. The preamble is the text such lines start
 * with; a line is handed over from its first occurrence.
 */
package nl.zendefen.core.parsing.strings;

import java.io.IOException;

import nl.zendefen.core.parsing.exceptions.FrameParserException;

public interface IDataStringParser {
    String getPreamble();

    IDataString parse(String str) throws IOException, FrameParserException;
}
