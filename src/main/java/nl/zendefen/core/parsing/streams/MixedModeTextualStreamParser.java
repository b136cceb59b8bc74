/*
 * Reads the stream line by line as US-ASCII text and hands each line to the first configured
 * string parser that accepts it, then publishes the result to the observable. Parsers are tried in
 * list order. A parser with a preamble sees the line only from the first occurrence of that
 * preamble, and it is skipped when the preamble is absent. parse returns 1 for a parsed line, 0
 * for a line no parser understood, and -1 at end of stream or after requestStop.
 */
package nl.zendefen.core.parsing.streams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.strings.IDataString;
import nl.zendefen.core.parsing.strings.IDataStringParser;
import nl.zendefen.core.utils.Text;

public class MixedModeTextualStreamParser implements IStreamParser {
	private InputStream stream;
	private BufferedReader reader;
	private boolean ownsInput;
	private volatile boolean abort_requested = false;
	
	/**
	 * Order sets priority, because the first parser returning a non-null result wins; getParsers
	 * returns this same list, so edits to it change later parsing.
	 */
	private final List<IDataStringParser> parsers = new ArrayList<IDataStringParser>();
	/**
	 * Never null, because it starts as an empty observable and setObservable rejects null; this is
	 * why parse notifies without a null check.
	 */
	private SimpleObservable<IDataString> observable = new SimpleObservable<IDataString>();
	
	private static final String logtag = "MixedModeTextualStreamParser";
	
	/**
	 * The given parsers are copied, so the caller's collection can change afterwards without
	 * affecting this parser.
	 */
	public MixedModeTextualStreamParser(Collection<IDataStringParser> parsers) {
		Objects.requireNonNull(parsers);
		if(parsers.isEmpty())
			throw new IllegalArgumentException("Cannot create MixedModeTextualStreamParser from empty parsers collection!");
		this.parsers.addAll(parsers);
	}
	
	@Override
	public void setStream(InputStream stream, boolean ownsInput) {
		if(stream == this.stream) return;
		
		// Any previous stream is closed first; a failure there is only logged, so the new stream
		// is still installed.
		if(this.stream != null) {
			//Disposal of existing stream/reader
			try { close(); }
			catch(Exception e) { Logger.error(logtag, "Got exception while attempting to dispose existing stream in MixedModeTextualStreamParser! "+e.toString()); }
		}
		
		this.stream = Objects.requireNonNull(stream);
		this.reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.US_ASCII));
		this.ownsInput = ownsInput;
	}

	@Override
	public int parse() throws IOException, FrameParserException {
		if(abort_requested) return -1;
		
		//Read an input string
		String input = reader.readLine();
		// Returns -1 at end of stream, the same value returned after a stop request.
		if(input == null) return -1;
		String datastr = null;
		input = Text.trimEnd(input, "\r\n");
		
		
		//Try to parse input using any of the available parsers
		IDataString outputObject = null;
		for(IDataStringParser parser : parsers) {
			//Shift input string if required
			datastr = input;
			String preamble = parser.getPreamble();
			// Example: with the preamble "$GP" and the input "xx$GPGGA,...", the index is 2, so
			// the parser receives "$GPGGA,..." and two dropped characters are logged.
			if(preamble != null && !preamble.isEmpty()) {
				int preambleIndex = input.indexOf(preamble);
				if(preambleIndex < 0)
					continue; //Try again: preamble was required but not available
				if(preambleIndex > 0) {
					//We can only drop data before the valid data string
					datastr = input.substring(preambleIndex); //data starting from the preamble
					Logger.warning(logtag, "Dropped "+preambleIndex+" characters before data string "+input);
				}
			}
			
			//Try to parse the (potentially shifted) datastring
			outputObject = null;
			// FrameParserException and IOException reach the caller and end this call; any other
			// exception is logged, and the next parser is tried against the full line.
			try {
				outputObject = parser.parse(datastr);
			}
			catch(FrameParserException e) {
				throw e; //rethrow
			}
			catch(IOException e) {
				throw e; //rethrow
			}
			catch(Exception e) {
				Logger.error(logtag, "Got exception while parsing string data "+input+"! "+e.toString());
			}
			
			//Only break from loop if the datastring was actually parsed as an IDataString
			if(outputObject != null)
				break;
		}
		
		// A line no parser accepts is logged and skipped; returning 0 lets the caller keep
		// reading.
		if(outputObject == null)
			//It seems like no parsers could make sense of the string that was read!
			Logger.warning(logtag, "No parser could parse input string "+input);
		else {
			//Notify observers of the newly parsed IDataString
			observable.notifyObservers(outputObject);
			return 1;
		}
		
		return 0;
	}

	@Override
	public void close() throws Exception {
		// Closing the BufferedReader also closes the stream under it; when the input is not owned,
		// both are simply dropped.
		if(reader != null && ownsInput)
			reader.close();
		this.reader = null;
		this.stream = null;
		this.ownsInput = false;
	}

	public void setObservable(SimpleObservable<IDataString> observable) {
		this.observable = Objects.requireNonNull(observable);
	}
	
	public IObservable<IDataString> getObservable() { return this.observable; }
	public List<IDataStringParser> getParsers() { return this.parsers; }

	@Override
	public void requestStop() {
		// Once set, parse returns -1 on this and every later call.
		abort_requested = true;
	}
}
