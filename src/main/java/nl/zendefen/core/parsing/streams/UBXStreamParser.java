/*
 * Reads one UBX frame per parse call. It finds the two-byte preamble with a small match counter,
 * then reads the class, code and little-endian length bytes, and finally the payload plus two
 * checksum bytes, into a shared, growable buffer. The buffer is decoded into a UBXFrame and
 * published only when an observable is set, but the bytes are consumed either way. After
 * requestStop, parse returns 0 from then on, including from inside the preamble search.
 */
package nl.zendefen.core.parsing.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.gps.ubx.protocol.UBXDecoder;
import nl.zendefen.core.gps.ubx.protocol.UBXFrame;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.utils.Binary;

public class UBXStreamParser implements IStreamParser {
	private InputStream stream;
	private boolean ownsStream = false;
	private volatile boolean abortRequested = false;
	
	/**
	 * After a parse the layout is: preamble at 0..1, class and code at 2..3, length at 4..5,
	 * payload from 6, then two checksum bytes. The buffer only ever grows.
	 */
	private byte[] buffer = new byte[4096];
	/**
	 * parse calls this only when the buffer is too small; it grows the buffer to exactly
	 * numBytesMin and copies the old contents so the six header bytes survive.
	 */
	private void reallocBuffer(int numBytesMin, boolean preserveExistingData) {
		if(numBytesMin < 8) throw new IllegalArgumentException("We need a buffer of at least eight bytes!");
		if(buffer.length > numBytesMin) return;
		byte[] newBuffer = new byte[numBytesMin]; 
		if(preserveExistingData && buffer!=null) {
			System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
		}
		this.buffer = newBuffer;
	}
	
	private SimpleObservable<UBXFrame> observable_ubx = null;
	
	private static final String logtag = "UBXStreamParser";
	
	public UBXStreamParser() {
		
	}
	
	/**
	 * A bufferSize of zero or less keeps the 4096-byte default, and a positive size below 8 is
	 * rejected.
	 */
	public UBXStreamParser(int bufferSize) {
		if(bufferSize > 0) {
			if(bufferSize<8) throw new IllegalArgumentException("UBXStreamParser must have at least a buffersize of eight bytes!");
			buffer = new byte[bufferSize];
		}
	}

	@Override
	public void setStream(InputStream stream, boolean ownsStream) {
		if(stream == this.stream) return;
		// A new stream replaces the old one, which is closed first if the parser owns it; passing
		// the current stream again changes nothing, not even ownership.
		Objects.requireNonNull(stream);
		if(this.stream != null && this.ownsStream) {
			try {
				this.stream.close();
			} catch(IOException e) {
				Logger.warning(logtag, "Failed to close the previous stream: "+e.getMessage());
			}
		}
		this.stream = stream;
		this.ownsStream = ownsStream;
	}

	@Override
	public int parse() throws IOException, FrameParserException {
		if(this.abortRequested) return 0;
		
		int numPreambleBytesRead = 0;
		int byte_read = 0;
		byte[] ubx_preamble = UBXFrame.ubx_frame_preamble;
		
		//Searching for a preamble using a simple sliding window buffer containing the
		//previously read two preamble bytes. When all preamble bytes have been
		//read, we can stop at once.
		for(buffer[0]=0, buffer[1]=0; true; ) {
			if(this.abortRequested) break;
			if(buffer[0] == ubx_preamble[0] && buffer[1] == ubx_preamble[1])
				//the full preamble has been read
				break;
			byte_read = stream.read();
			if(byte_read == -1) throw new IOException("Got EOF while scanning for UBX preamble");
			byte byte_read2 = (byte)(byte_read&0xFF);
			if(numPreambleBytesRead >= 2)
				Logger.error(logtag, "Logic flaw!");
			// Example with preamble P0 P1 and input P0 P0 P1: the first P0 is stored with count 1.
			// The second P0 mismatches P1, resets the count and is stored again as a fresh start.
			// P1 then completes the match, so the next check breaks.
			if(ubx_preamble[numPreambleBytesRead] != byte_read2) {
				numPreambleBytesRead = 0;
				if(ubx_preamble[0] != byte_read2)
					continue; //not the start of a preamble either
			}
			buffer[numPreambleBytesRead] = byte_read2;
			numPreambleBytesRead++;
		}
		
		if(this.abortRequested) {
			//The parsing operation was most-probably hijacked/aborted...
			Logger.debug(logtag, "Broke from UBXStreamParser preamble loop after abort was requested!");
			return 0;
		}
		
		//Read four more bytes: Frame Class, Frame Code and payloadByteCount.
		Utils.readFull(stream, this.buffer, numPreambleBytesRead, 4);
		// The count now equals 6, the offset where the payload starts.
		numPreambleBytesRead += 2;
		numPreambleBytesRead += 2;
		
		//Parse the amount of bytes still 'left' in this frame
		int payloadByteCount = Binary.readUInt16LE(buffer, 4);
		
		//Check frame buffer size (minimum size is 8 bytes: payload length is 0)
		if(this.buffer.length < payloadByteCount+8) {
			reallocBuffer(payloadByteCount+8, true);
		}
		
		//Read the frame's data bytes. this.buffer already contains the first 6 bytes
		//of any frame (preamble, frame code/class bytes and payloadByteCount field).
		int off_b = numPreambleBytesRead;
		// Example: a 20-byte payload reads 22 bytes into offsets 6..27, leaving a 28-byte frame in
		// buffer[0..28).
		Utils.readFull(stream, this.buffer, off_b, payloadByteCount + 2); //+2 bytes for checksum
		
		//And if someone is listening, notify the observers of our brand new frame item
		if(observable_ubx != null) {
			// Decodes from offset 0 of the shared buffer, which the next parse call overwrites.
			UBXFrame frame = UBXDecoder.decodeSingle(buffer, 0);
			observable_ubx.notifyObservers(frame);
		}
		// Returns 1 for every frame read, with or without an observable.
		return 1;
	}

	@Override
	public void requestStop() {
		Logger.debug(logtag, "Requesting abort from UBXStreamParser parsing");
		this.abortRequested = true;
	}

	@Override
	public void close() throws Exception {
		if(this.stream!=null && this.ownsStream)
			this.stream.close();
		this.stream = null;
	}
	
	public IObservable<UBXFrame> getObservable() { return this.observable_ubx; }
	
	public void setObservable(SimpleObservable<UBXFrame> observable_ubx) {
		this.observable_ubx = observable_ubx;
	}
}
