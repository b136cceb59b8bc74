/*
 * Reads newline-terminated NMEA sentences from an input stream one byte at a time and turns each
 * line that starts with '$' into an NMEAMessage for the observable. Each parse call consumes
 * exactly one line and trims it. It returns 1 when a message was published, or 0 when the line was
 * skipped or a stop was requested. Checksum checking is off by default and its setting is passed
 * to NMEAMessage.parse for each message.
 */
package nl.zendefen.core.parsing.streams;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.utils.Text;

public class NMEAStreamParser implements IStreamParser {
	private InputStream inputStream;
	private boolean ownsSourceStream;
	/**
	 * Reused for every line and cleared at the start of each parse.
	 */
	private StringBuilder buff;
	private boolean checkChecksums;
	private volatile boolean abortRequested;
	
	private SimpleObservable<NMEAMessage> observable;
	
	private static final String logtag = "NMEAStreamParser";
	
	public NMEAStreamParser() {
		this.buff = new StringBuilder();
		this.checkChecksums = false;
		this.inputStream = null;
		this.ownsSourceStream = false;
		this.abortRequested = false;
	}
	
	public NMEAStreamParser(SimpleObservable<NMEAMessage> observable) {
		this();
		this.observable = observable;
	}
	
	@Override
	public void setStream(InputStream inputStream, boolean ownsSourceStream) {
		if(inputStream == this.inputStream) return;
		// Closes the old stream first if it was owned; a failure is only logged, so the new stream
		// is still set.
		try { close(); }
		catch(Exception e) { Logger.error(logtag, "Got exception while closing old source reader/stream! "+e.getMessage()); }
		this.ownsSourceStream = ownsSourceStream;
		this.inputStream = inputStream;
	}
	
	@Override
	public int parse() throws IOException, FrameParserException {
		if(this.inputStream == null)
			throw new IllegalStateException("NMEAStreamReader cannot parse NMEAMessage when source reader is null!");
		if(abortRequested) return 0;
		
		this.buff.setLength(0);
		int c;
		
		//Read the $... data string until the next line feed '\n'
		while(!abortRequested) {
			c = inputStream.read();
			if(c == '\n') break; //End of the NMEA string.
			// An end of stream partway through a line, or before any byte, throws instead of
			// returning the partial text.
			if(c == -1) throw new EOFException(); //premature EOF, probably the end of the stream
			// Each byte value maps directly to one char, which is exact for ASCII sentences.
			this.buff.append((char)c);
		}
		if(abortRequested) return 0;
		
		//The datastring may still be terminated by a \r, so trim...
		String nmeastr = Text.trim(this.buff.toString());
		
		// With no observable set, the line is read and discarded without being parsed; lines that
		// do not start with '$' are skipped the same way.
		if(nmeastr.startsWith("$") && observable != null) {
			NMEAMessage o = NMEAMessage.parse(nmeastr, this.checkChecksums);
			observable.notifyObservers(o);
			return 1;
		}
		else return 0;
	}
	
	@Override
	public void requestStop() {
		Logger.debug(logtag, "Requested abort from NMEAStreamParser");
		Logger.warning(logtag, "May take a while for the NMEAStreamParser to actually return from a parsing operation!");
		abortRequested = true;
	}
	
	@Override
	public void close() throws Exception {
		if(ownsSourceStream && this.inputStream != null)
			inputStream.close();
		this.ownsSourceStream = false;
		this.inputStream = null;
	}
	
	public boolean getCheckChecksums() { return this.checkChecksums; }
	public IObservable<NMEAMessage> getObservable() { return this.observable; }
	
	public void setCheckChecksums(boolean checkChecksums) { this.checkChecksums = checkChecksums; }
	public void setObservable(SimpleObservable<NMEAMessage> observable) { this.observable = observable; }
}
