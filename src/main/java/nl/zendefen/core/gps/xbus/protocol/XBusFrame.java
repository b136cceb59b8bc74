/*
 * Checks and views one XBus message inside a shared byte array without copying it. The constructor
 * checks the minimum size, the preamble and the length field, works out the total frame size, and
 * throws if the slice holds fewer bytes. The getters later reread header bytes at fixed offsets
 * from the frame start, so the array must stay unchanged. The layout is preamble, bus id, message
 * id, then a one-byte length in which 0xFF means a two-byte big-endian length follows. After that
 * come one indication byte and the payload.
 */
package nl.zendefen.core.gps.xbus.protocol;

import java.nio.ByteBuffer;
import java.util.Objects;

import nl.zendefen.core.parsing.IFrame;
import nl.zendefen.core.parsing.exceptions.FrameParserException;
import nl.zendefen.core.parsing.exceptions.IncompleteFrameException;
import nl.zendefen.core.parsing.exceptions.PreambleMismatchException;
import nl.zendefen.core.utils.Binary;

public class XBusFrame implements IFrame {
    public static final String FRAMETYPE = "XBusMessage";
    public static final byte[] PREAMBLE = {(byte) 0xFA};

    public static final int FIELDOFFSET_PREAMBLE = 0;
    public static final int FIELDOFFSET_ID_BUS = 1;
    public static final int FIELDOFFSET_ID_MESSAGE = 2;
    public static final int FIELDOFFSET_LENGTH = 3;
    public static final int FIELDOFFSET_LENGTH_EXTENDED = 4;
    /**
     * Preamble, bus id, message id, length byte and indication byte: a frame with a short length
     * and an empty payload.
     */
    public static final int MIN_FRAME_SIZE = 1 + 1 + 1 + 1 + 1;

    private final int framesize;
    private final byte[] data;
    private final int offset;
    private final int length;

    public XBusFrame(byte[] data, int offset, int length) throws FrameParserException {
        this.data = Objects.requireNonNull(data);

        // This is tested before the size check, so a slice that runs past the end of the array is
        // reported as a caller error, not as a short frame.
        if (length > data.length - offset)
            throw new IllegalArgumentException("Offset/Length out of range!");

        if (length < MIN_FRAME_SIZE)
            throw new IncompleteFrameException(FRAMETYPE, length, MIN_FRAME_SIZE);

        this.offset = offset;
        this.length = length;

        int p = offset;
        p += 1; // skipping the preamble

        // The size check runs first, so a slice of fewer than five bytes gets
        // IncompleteFrameException even when its first byte is wrong.
        if (data[offset] != PREAMBLE[0])
            throw new PreambleMismatchException(
                    XBusFrame.FRAMETYPE,
                    PREAMBLE,
                    data,
                    offset,
                    length);

        int _busid = data[p++];
        int _messageid = data[p++];

        // Now we examine the message size and see if it's valid, or if we have an actually valid packet

        int payloadSize = Binary.readUInt8(data[p++]);

        int largepayload = 0;
        // An extended length must lie in 255..2048, since values below 255 would have fitted in
        // the one-byte field.
        if (payloadSize == 0xFF) { // extended
            if (length < MIN_FRAME_SIZE + 2)
                throw new IncompleteFrameException(FRAMETYPE, length, MIN_FRAME_SIZE + 2);
            largepayload = Binary.readUInt16BE(data, p++);

            if (largepayload < 0xFF || largepayload > 2048) // large payload size check needed here
                throw new FrameParserException(FRAMETYPE, "Got XBus message with extended payload size of " + largepayload + " but that is invalid!");
        }

        final int LRC = 0;

        // Example: length byte 10 gives 10 + 5 = 15 bytes, and length byte 0xFF with extended
        // length 300 gives 300 + 5 + 2 = 307. No checksum byte is counted.
        this.framesize = (payloadSize == 0xFF ? largepayload : payloadSize) +
                1 + // preamble
                1 + // busid
                1 + // messageid
                1 + // length
                (payloadSize == 0xFF ? 2 : 0) + // if large payload
                1 + // indication/mid
                LRC; // LRC

        // The slice may hold more than this frame: only a shortfall is an error, and bytes after
        // framesize are ignored.
        if (this.framesize > length)
            throw new IncompleteFrameException(FRAMETYPE, length, this.framesize);
    }

    @Override
    public ByteBuffer getBuffer() {
        // The buffer's position is the frame start and its limit is the frame end, and it shares
        // the backing array.
        return ByteBuffer.wrap(this.data, this.offset, this.framesize);
    }

    @Override
    public int getFrameLengthBytes() {
        return this.framesize;
    }

    public byte getBusID() {
        return this.data[this.offset + FIELDOFFSET_ID_BUS];
    }

    public byte getMessageID() {
        return this.data[this.offset + FIELDOFFSET_ID_MESSAGE];
    }

    public byte getIndication() {
        if (Binary.readUInt8(this.data[this.offset + FIELDOFFSET_LENGTH]) == 0xFF)
            return this.data[this.offset + FIELDOFFSET_LENGTH_EXTENDED + 2];
        return this.data[this.offset + FIELDOFFSET_LENGTH_EXTENDED];
    }

    public int getPayloadSize() {
        final int LPS = Binary.readUInt8(this.data[this.offset + FIELDOFFSET_LENGTH]);

        if (LPS == 0xFF)
            return Binary.readUInt16BE(this.data, this.offset + FIELDOFFSET_LENGTH_EXTENDED);

        return LPS;
    }

    /**
     * The payload starts 5 bytes after the frame start, or 7 with an extended length, which
     * matches the counts in framesize.
     */
    public int getPayloadOffset() {
        if (Binary.readUInt8(this.data[this.offset + FIELDOFFSET_LENGTH]) == 0xFF)
            return this.offset + FIELDOFFSET_LENGTH_EXTENDED + 3;
        return this.offset + FIELDOFFSET_LENGTH_EXTENDED + 1;
    }

    public ByteBuffer getPayload() {
        return ByteBuffer.wrap(
                this.data,
                this.getPayloadOffset(),
                this.getPayloadSize()
        );
    }

    @Override
    public void assertValid() throws Exception {
        // TODO: Actually validate the frame
    }

    @Override
    public String getFrameType() {
        return FRAMETYPE;
    }


}
