/*
 * Reads bytes from an input stream, splits them into text strings with an XBusDecoder, and can
 * also turn each string into an NMEAMessage for observers. In async mode a fixed buffer is filled
 * from the stream and fed to the decoder, and every queued string is then drained. In sync mode
 * the decoder reads one frame straight from the stream. setStream must be called before parse,
 * because close and construction leave no usable stream. The sentences list is shared by all parse
 * calls and is cleared at the start of each.
 */
package nl.zendefen.core.parsing.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import nl.zendefen.core.Logger;
import nl.zendefen.core.framework.observable.IObservable;
import nl.zendefen.core.framework.observable.SimpleObservable;
import nl.zendefen.core.gps.xbus.XBusDecoder;
import nl.zendefen.core.io.Utils;
import nl.zendefen.core.nmea.messages.NMEAMessage;
import nl.zendefen.core.parsing.exceptions.FrameParserException;

public class XSensStreamParser implements IStreamParser {

    private static final String logtag = "XSensStreamParser";

    private InputStream stream = null;
    private boolean ownsStream = false;

    private XBusDecoder decoder = new XBusDecoder();

    private int maxQueueSize = 1024;

    private boolean readFullChunks = true;

    private volatile boolean abortRequested = false;

    private boolean useAsync = false;
    private byte[] buff;

    private boolean performValidation = true;

    private SimpleObservable<NMEAMessage> observable_sentence;


    /**
     * When async is false, buff stays null and useAsync false, so parse always takes the sync path
     * and the other arguments are ignored.
     */
    public XSensStreamParser(boolean async, int buffersize, int decoderqueuesize, boolean readFullChunks) {
        if (async) {
            // A size of zero or less falls back to 1024, so the buffer is never empty.
            buffersize = buffersize <= 0 ? 1024 : buffersize;
            this.buff = new byte[buffersize];
            // A value of zero or less turns off the decoder reset check in parseAsync.
            this.maxQueueSize = decoderqueuesize;
            this.readFullChunks = readFullChunks;
            this.useAsync = true;
        }
    }


    @Override
    public void setStream(InputStream stream, boolean ownedByParser) {
        // Passing the current stream again keeps the decoder and its partly decoded bytes.
        if (this.stream == stream) {
            return;
        }

        try {
            // close releases the old stream only if the parser owned it; a failure is only logged,
            // so the new stream is still set.
            close();
        } catch (Exception e) {
            Logger.error(logtag, "Got exception while closing old input stream in " + logtag + "! " + e.toString());
        }

        this.stream = Objects.requireNonNull(stream);
        this.ownsStream = ownedByParser;

        // close sets the decoder to null, so a new one is needed here before any parse; it also
        // drops leftover bytes from the old stream.
        this.decoder = new XBusDecoder();
    }

    private int parseAsync(List<String> to_be_filled) throws IOException {
        if (abortRequested) {
            return 0;
        }

        // Check if queue size is too big. If so, create new decoder
        int queuesize = decoder.getQueuedByteCount();
        // Bytes the decoder cannot turn into frames build up in its queue; once they reach
        // maxQueueSize, those bytes are dropped by starting a fresh decoder.
        if (maxQueueSize > 0 && queuesize >= maxQueueSize) {
            Logger.warning(logtag, "Seems like the XBus decoder has issues. Creating a new decoder");
            decoder = new XBusDecoder();
        }

        // Read from input stream
        int count;
        // With readFullChunks, count stays at the buffer length, so the whole buffer is always
        // fed.
        count = buff.length;
        if (readFullChunks) {
            Utils.readFull(stream, buff, 0, buff.length);
        } else {
            count = stream.read(buff, 0, buff.length);
        }

        // Handle errors / stop
        if (count < 0) {
            // Returns -1 when the stream reports its end, 0 on abort or an empty read, and
            // otherwise the number of strings added.
            return -1;
        }

        if (count == 0) {
            return 0;
        }

        // Checked again after the read, which may block, so bytes read after a stop request are
        // not decoded.
        if (abortRequested) {
            return 0;
        }

        // Parse an feed
        decoder.feed(buff, 0, count);


        // Get back strings
        String[] strings;
        int total = 0;

        // Drains every complete string; the loop ends when dequeue returns an empty array.
        while (true) {
            strings = decoder.dequeue();

            if (strings.length <= 0) {
                break;
            }

            Collections.addAll(to_be_filled, strings);
            total += strings.length;
        }

        return total;
    }

    private int parseSync(List<String> to_be_filled) throws IOException, FrameParserException {
        String[] str;
        int total = 0;

        // Returns the number of strings from one readSingleFromStream call, with performValidation
        // passed through.
        str = decoder.readSingleFromStream(stream, performValidation);
        Collections.addAll(to_be_filled, str);
        total += str.length;

        return total;
    }

    @Override
    public int parse() throws IOException, FrameParserException {
        int total;
        // Clearing here means the list holds only this call's strings.
        sentences.clear();
        total = useAsync ? parseAsync(sentences) : parseSync(sentences);

        // Messages are built only when someone observes them; checksums are not checked, and a
        // string that fails is logged and skipped without changing the returned count.
        if (observable_sentence != null && observable_sentence.getObserverCount() > 0) {

            for (String s : sentences) {
                try {
                    NMEAMessage pkg = NMEAMessage.parse(s, false);
                    observable_sentence.notifyObservers(pkg);
                } catch (Exception e) {
                    Logger.error(logtag, "Got exception when parsing XSense stringified data: " + e);
                }
            }
        }

        return total;
    }

    @Override
    public void requestStop() {
        Logger.debug(logtag, "Abort requested from " + logtag + "!");
        Logger.warning(logtag, "May take a while before the " + logtag + " actually aborts its current parsing operation!");
        // Only parseAsync reads this flag.
        this.abortRequested = true;
    }

    @Override
    public void close() throws Exception {
        if (ownsStream && stream != null) {
            stream.close();
        }
        stream = null;
        ownsStream = false;

        if (decoder != null) {
            // After close, getDecoder returns null until setStream is called again.
            decoder = null;
        }
    }

    public XBusDecoder getDecoder() {
        return decoder;
    }

    public boolean getPerformValidation() {
        return performValidation;
    }
    private ArrayList<String> sentences = new ArrayList<>();

    public IObservable<NMEAMessage> getSentenceObservable() {
        return observable_sentence;
    }

    public void setPerformValidation(boolean performValidation) {
        this.performValidation = performValidation;
    }

    public void setSentenceObservable(SimpleObservable<NMEAMessage> observable_sentence) {
        this.observable_sentence = observable_sentence;
    }
}
