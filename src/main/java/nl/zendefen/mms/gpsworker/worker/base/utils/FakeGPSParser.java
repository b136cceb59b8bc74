/*
 * Stream parser that throws its input away. Call setStream before parse. Each parse call fills a
 * reused 4 KiB buffer from that stream and always returns 1, whatever was read. close closes the
 * stream when it is owned; requestStop does nothing.
 */
package nl.zendefen.mms.gpsworker.worker.base.utils;

import java.io.IOException;
import java.io.InputStream;

import nl.zendefen.core.io.Utils;
import nl.zendefen.core.parsing.streams.IStreamParser;

public class FakeGPSParser implements IStreamParser {

    private InputStream stream;
    private boolean ownsStream = false;

    private byte[] buff = new byte[1024*4];

    @Override
    public void setStream(InputStream parseStream, boolean owning) {
        this.stream = parseStream;
        this.ownsStream = owning;
    }

    @Override
    public int parse() throws IOException {
        // Read!
        Utils.readFull(this.stream, buff);
        return 1;
    }

    @Override
    public void close() throws Exception {
        if (this.ownsStream && this.stream != null) {
            this.stream.close();
        }
    }

    @Override
    public void requestStop() {

    }
}
