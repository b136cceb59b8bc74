/*
 * Feeds raw chunks from an input stream into a chain of frame parsers and forwards every frame
 * they produce to an optional observable. Each parse call reads one chunk of up to bufferSize
 * bytes and submits it to a StatefulFrameReader wrapped around a StatelessFrameReader built from
 * the given parsers. It then returns how many frames readFrames yielded, or -1 at end of stream.
 * A stream must be set before parse is called, and after requestStop this and every later parse
 * returns 0.
 */
package nl.zendefen.core.parsing.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.IFrameParser;
import nl.zendefen.core.parsing.StatefulFrameReader;
import nl.zendefen.core.parsing.StatelessFrameReader;
import nl.zendefen.core.parsing.exceptions.FrameParserException;

public class MixedModeBinaryStreamParser implements IStreamParser {
	
	private InputStream srcStream = null;
	private boolean ownsSrcStream = false;
	private StatefulFrameReader parser = null;
	private int bufferSize = 4096; //default buffersize
	private byte[] readbuff = new byte[bufferSize]; //buffer for the raw data read from the sourcestream
	private volatile boolean abortRequested = false;
	
	private SimpleObservable<IFrame> observable;
	private static final String logtag = "MixedModeBinaryStreamParser";
	
	/**
	 * The parser collection is copied into a new list, so later changes to the caller's collection
	 * do not reach the reader chain.
	 */
	public MixedModeBinaryStreamParser(Collection<IFrameParser> parsers) {
		if(parsers == null || parsers.size() == 0)
			throw new IllegalArgumentException("At least one parser is required for the MixedModeStreamParser!");
		this.parser = new StatefulFrameReader(new StatelessFrameReader(new ArrayList<IFrameParser>(parsers)));
	}
	
	@Override
	public void setStream(InputStream srcStream, boolean ownsSrcStream) {
		if(srcStream == this.srcStream) return;
		// Closing first releases the previous stream when it was owned; a checked failure from
		// close is rethrown as an unchecked exception.
		try { close(); }
		catch(Exception e) { throw new RuntimeException(e); }
		this.srcStream = srcStream;
		this.ownsSrcStream = ownsSrcStream;
	}

	@Override
	public int parse() throws IOException, FrameParserException {
		if(abortRequested) return 0;
		int numRead, i;
		IFrame[] frames;
		
		// Picks up a size changed through setBufferSize since the last call; the new array
		// replaces the old one without copying.
		if(readbuff.length != bufferSize) readbuff = new byte[bufferSize];
		numRead = srcStream.read(readbuff, 0, bufferSize);
		if(numRead < 0) return -1; // end of stream
		if(abortRequested) return 0;
		parser.submitBuffer(readbuff, 0, numRead);
		// By this point the chunk has already been handed to the reader, so a stop here drops only
		// the notification, not the submitted data.
		if(abortRequested) return 0;
		frames = parser.readFrames();
		if(abortRequested) return 0;
		
		if(observable != null)
			for(i=0; i<frames.length; i++)
				observable.notifyObservers(frames[i]);
		
		// Can be 0 when the chunk held no complete frame, and the count is the same whether or not
		// an observable is set.
		return frames.length;
	}

	@Override
	public void requestStop() {
		Logger.debug(logtag, "Requested abort from MixedModeStreamParser");
		this.abortRequested = true;
	}

	@Override
	public void close() throws Exception {
		if(ownsSrcStream && srcStream != null) {
			srcStream.close();
		}
		this.srcStream = null;
		this.ownsSrcStream = false;
	}
	
	public long getQueuedDataSize() { return parser.getCurrentBufferSize(); }
	
	/**
	 * Takes effect on the next parse call, which reallocates the read buffer to this size.
	 */
	public void setBufferSize(int bufferSize) {
		if(bufferSize <= 0) throw new IllegalArgumentException("Buffersize must be greater than zero!");
		this.bufferSize = bufferSize;
	}
	
	public int getBufferSize() { return bufferSize; }
	public IObservable<IFrame> getObservable() { return this.observable; }
	
	public void setObservable(SimpleObservable<IFrame> observable) {
		this.observable = observable;
	}
}
