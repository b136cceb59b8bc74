/*
 * Reads one Applanix binary frame per parse call from an input stream. It scans byte by byte for
 * either of two four-byte preambles, reads the two-byte little-endian count at offset 6, then
 * reads the counted bytes that follow into a shared, growable buffer. The whole buffer is wrapped
 * in an ApplanixFrame, optionally validated and passed to the observable if one is set. A stream
 * must be given through setStream before parse is called. requestStop sets a flag that is checked
 * at the start of parse and inside the scan loop; nothing clears it, so every later parse returns
 * 0.
 */
package nl.zendefen.core.parsing.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.frames.ApplanixFrame;
import nl.zendefen.core.utils.Binary;

public class ApplanixStreamParser implements IStreamParser {
	
	private InputStream stream;
	/**
	 * Only when true does close also close the stream; otherwise the caller stays responsible for
	 * it.
	 */
	private boolean ownsStream = false;
	private volatile boolean abortRequested = false;
	private boolean performValidation = true;
	
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	/**
	 * Holds the eight header bytes at offsets 0..7 and the counted bytes from offset 8 on; it is
	 * reused across calls and only ever grows.
	 */
	private byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
	
	private SimpleObservable<ApplanixFrame> observable_applanix = null;
	
	private static final String logtag = "ApplanixStreamParser";
	
	/**
	 * Grows the buffer to exactly numBytesMin when it is smaller, optionally copying the old
	 * contents to the front. The 12-byte floor matches the smallest frame parse accepts: 8 header
	 * bytes plus at least 4 counted bytes.
	 */
	private void reallocBuffer(int numBytesMin, boolean preserveExistingData) {
		if(numBytesMin < 12)
			throw new IllegalArgumentException("We need a buffer of at least 12 bytes!");
		
		if(buffer.length >= numBytesMin)
			return; //The buffer is already large enough.
		
		//Allocate a new buffer, and copy the data to it (if needed)
		byte[] newBuffer = new byte[numBytesMin];
		if(preserveExistingData)
			System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
		
		//Throw away the old buffer
		buffer = newBuffer;
	}
	
	/**
	 * Compares the window at buffer[0..3] against both preambles in one pass, tracking each match
	 * separately, so a frame starting with either preamble is accepted.
	 */
	private boolean bufferHoldsPreamble() {
		boolean matchesGroup = true, matchesMessage = true;
		byte[] preamble_group   = ApplanixFrame.PREAMBLE_GROUP,
				preamble_message = ApplanixFrame.PREAMBLE_MESSAGE;
		
		//The preamble is four bytes long
		for(int i=0; i<4; i++) {
			if(buffer[i] != preamble_group[i])
				matchesGroup = false;
			if(buffer[i] != preamble_message[i])
				matchesMessage = false;
		}
		
		return matchesGroup || matchesMessage;
	}
	
	public ApplanixStreamParser() {
		
	}
	
	/**
	 * A bufferSize of zero or less keeps the 4096-byte default, and a positive size below 12 is
	 * rejected; the buffer still grows later if a frame needs more room.
	 */
	public ApplanixStreamParser(int bufferSize) {
		if(bufferSize > 0) {
			if(bufferSize < 12)
				throw new IllegalArgumentException("ApplanixStreamParser needs a buffer of at least 12 bytes!");
			
			buffer = new byte[bufferSize];
		}
	}

	@Override
	public void setStream(InputStream stream, boolean ownsStream) {
		// Passing the current stream again leaves the ownership flag unchanged; a different stream
		// replaces the old one, which is closed first if the parser owns it.
		if(stream == this.stream) return;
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
		if(abortRequested) return 0;
		ApplanixFrame frame;
		int payload_len;
		int frame_size;
		
		//Sliding window buffer: Check if the preamble is present in the last four bytes read thus far.
		//Otherwise, shift the buffer and read the next byte. Requires an initialized buffer.
		buffer[0] = 0; buffer[1] = 0; buffer[2] = 0; buffer[3] = 0;

		while(true) {
			if(abortRequested) break;
			if(bufferHoldsPreamble()) break;
			int byte_read = stream.read();
			if(byte_read == -1) throw new IOException("Got EOF while scanning for an Applanix frame preamble");
			// Shifts the window left by one and appends the new byte at index 3, so the check
			// above always sees the last four bytes read; the window starts zeroed so bytes left
			// from the previous frame cannot match.
			buffer[0] = buffer[1];
			buffer[1] = buffer[2];
			buffer[2] = buffer[3];
			buffer[3] = (byte)(byte_read&0xFF);
		}
		
		if(abortRequested) {
			Logger.debug(logtag, "Broke from ApplanixStreamParser preamble loop after abort was requested!");
			return 0;
		}
		
		//Now continue reading until the frame size bytes are parsed.
		Utils.readFull(stream, buffer, 4, 4); //four preamble bytes at the start
		// The little-endian value in bytes 6 and 7 is the number of bytes that follow the
		// eight-byte header.
		payload_len = Binary.readUInt16LE(buffer, 6);
		frame_size = payload_len + 8; //eight header bytes precede the counted bytes
		// Example: a count of 100 gives a frame_size of 108. A count below 4 or above 65527 is
		// rejected, and because the header bytes are already consumed, the next call starts
		// scanning after them.
		if(payload_len < 4 || frame_size > 65535) {
			Logger.warning(logtag, "Implausible Applanix byte count "+payload_len+", resynchronising");
			return 0; //resync...
		}
		
		//Reallocate the buffer for the frame's length as a whole
		if(buffer.length < frame_size) reallocBuffer(frame_size, true);
		
		//Read the remaining bytes of this frame
		int framedata_offset = 8;
		// With a count of 100 this fills offsets 8..107, so buffer[0..frame_size) holds exactly
		// one frame.
		Utils.readFull(stream, buffer, framedata_offset, payload_len);
		
		//Parse a new frame from the completed buffer
		frame = new ApplanixFrame(buffer, 0, frame_size);
		// Validation runs before notification, so if assertValid throws, observers never see the
		// frame and the exception reaches the caller.
		if(performValidation) frame.assertValid();
		
		//Notify our observers. This is an easy approach to using
		//this parser in real-time applications.
		if(observable_applanix != null)
			observable_applanix.notifyObservers(frame);
		
		// Returns 1 for every frame read, even when no observable is set; 0 means an abort or a
		// rejected count.
		return 1;
	}

	@Override
	public void requestStop() {
		Logger.debug(logtag, "Requesting abort from ApplanixStreamParser parsing");
		abortRequested = true;
	}

	@Override
	public void close() throws Exception {
		if(stream!=null && ownsStream)
			stream.close();
		stream = null;
	}
	
	public IObservable<ApplanixFrame> getObservable() { return this.observable_applanix; }
	public boolean getPerformValidation() { return this.performValidation; }
	
	public void setObservable(SimpleObservable<ApplanixFrame> observable_applanix) { this.observable_applanix = observable_applanix; }
	public void setPerformValidation(boolean performValidation) { this.performValidation = performValidation; }
}
