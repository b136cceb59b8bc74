/*
 * Stand-in for the maker's native FFmpeg muxer (not available), with the members the app calls.
 * It writes an MPEG-4 file holding an H.264 track (avc1, from the encoder's output format and its
 * Annex-B samples, turned into length-prefixed NAL units) and a GoPro timed-metadata track
 * (handler "meta", sample entry "gpmd"); the boxes are built by org.mp4parser (isoparser/muxer).
 * Samples are spooled to "<output>.samples" while recording, the file is written by stop().
 * Sample times come from the presentation times (90 kHz), each track starting at its first sample.
 */
package nl.zendefen.multimedia.muxing;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.MpegSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.support.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * addTrack must come before start, which opens the spool. Each Track.writeData, under the muxer's
 * lock, appends a sample to the spool and records its offset, presentation time and 1-based
 * key-frame number. stop passes only the tracks that have samples to DefaultMp4Builder, which
 * reads the bytes back through SpooledSample, and then closes and deletes the spool even when
 * building fails. Sample durations are differences of rounded 90 kHz tick times. The last duration
 * is the one passed with the final sample, or else the previous gap.
 */
public class FFMPEGMediaMuxer {

    /** MIME of the GoPro metadata track, as GPMFMetadataEncoder announces it. */
    public static final String MIME_GPMD = "application/gpmd";

    private MuxerType muxerType = MuxerType.MPEG4;
    private String outputPath;
    private final List<Track> tracks = new ArrayList<>();
    private RandomAccessFile spool;
    private File spoolFile;
    private boolean started;

    public void setMuxerType(MuxerType type) {
        this.muxerType = type;
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public synchronized IMediaTrack addTrack(MediaFormat format) {
        if (started) throw new IllegalStateException("addTrack after start");
        String mime = format.getString(MediaFormat.KEY_MIME);
        Track track;
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            track = new Track(tracks.size(), "vide", avcEntry(format));
            if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                track.getTrackMetaData().setWidth(format.getInteger(MediaFormat.KEY_WIDTH));
                track.getTrackMetaData().setHeight(format.getInteger(MediaFormat.KEY_HEIGHT));
            }
            int rotation = format.containsKey("rotation-degrees") ? format.getInteger("rotation-degrees") : 0;
            track.getTrackMetaData().setMatrix(rotation == 90 ? Matrix.ROTATE_90
                    : rotation == 180 ? Matrix.ROTATE_180 : rotation == 270 ? Matrix.ROTATE_270 : Matrix.ROTATE_0);
        } else if (MIME_GPMD.equals(mime)) {
            MpegSampleEntry entry = new MpegSampleEntry("gpmd");
            entry.setDataReferenceIndex(1);
            track = new Track(tracks.size(), "meta", entry);
        } else {
            throw new IllegalArgumentException("unsupported track format: " + mime);
        }
        tracks.add(track);
        return track;
    }

    public synchronized void start() throws IOException {
        if (muxerType != MuxerType.MPEG4) throw new IllegalStateException("unsupported muxer type " + muxerType);
        if (outputPath == null) throw new IllegalStateException("no output path");
        if (tracks.isEmpty()) throw new IllegalStateException("no tracks");
        spoolFile = new File(outputPath + ".samples");
        spool = new RandomAccessFile(spoolFile, "rw");
        spool.setLength(0);
        started = true;
    }

    /** Writes the MP4 file from the spooled samples; a track without samples is left out. */
    public synchronized void stop() throws IOException {
        if (!started) throw new IllegalStateException("stop before start");
        started = false;
        try {
            Movie movie = new Movie();
            for (Track t : tracks) {
                if (!t.samples.isEmpty()) movie.addTrack(t);
            }
            if (movie.getTracks().isEmpty()) throw new IllegalStateException("no samples were written");
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
            }
        } finally {
            spool.close();
            spoolFile.delete();
        }
    }

    private static VisualSampleEntry avcEntry(MediaFormat format) {
        byte[] sps = nalPayload(format.getByteBuffer("csd-0"));
        byte[] pps = nalPayload(format.getByteBuffer("csd-1"));
        AvcConfigurationBox avcC = new AvcConfigurationBox();
        avcC.setConfigurationVersion(1);
        // profile_idc, constraint flags and level_idc are bytes 1..3 of the SPS NAL unit.
        avcC.setAvcProfileIndication(sps.length > 3 ? sps[1] & 0xff : 66);
        avcC.setProfileCompatibility(sps.length > 3 ? sps[2] & 0xff : 0);
        avcC.setAvcLevelIndication(sps.length > 3 ? sps[3] & 0xff : 31);
        avcC.setLengthSizeMinusOne(3);
        avcC.setSequenceParameterSets(sps.length > 0
                ? Collections.singletonList(ByteBuffer.wrap(sps)) : new ArrayList<>());
        avcC.setPictureParameterSets(pps.length > 0
                ? Collections.singletonList(ByteBuffer.wrap(pps)) : new ArrayList<>());
        VisualSampleEntry entry = new VisualSampleEntry(VisualSampleEntry.TYPE3); // avc1
        entry.setDataReferenceIndex(1);
        entry.setWidth(format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : 0);
        entry.setHeight(format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0);
        entry.setHorizresolution(72);
        entry.setVertresolution(72);
        entry.setFrameCount(1);
        entry.setDepth(24);
        entry.setCompressorname("AVC Coding");
        entry.addBox(avcC);
        return entry;
    }

    /** The bytes of a codec-config buffer without its Annex-B start code. */
    private static byte[] nalPayload(ByteBuffer csd) {
        if (csd == null) return new byte[0];
        ByteBuffer b = csd.duplicate();
        b.rewind();
        byte[] all = new byte[b.remaining()];
        b.get(all);
        int skip = startCodeLength(all, 0);
        byte[] out = new byte[all.length - skip];
        System.arraycopy(all, skip, out, 0, out.length);
        return out;
    }

    private static int startCodeLength(byte[] a, int i) {
        if (i + 3 <= a.length && a[i] == 0 && a[i + 1] == 0 && a[i + 2] == 1) return 3;
        if (i + 4 <= a.length && a[i] == 0 && a[i + 1] == 0 && a[i + 2] == 0 && a[i + 3] == 1) return 4;
        return 0;
    }

    /** Annex-B access unit to 4-byte length-prefixed NAL units; data without start codes is one NAL. */
    private static byte[] toLengthPrefixed(byte[] au) {
        if (startCodeLength(au, 0) == 0) {
            return ByteBuffer.allocate(4 + au.length).putInt(au.length).put(au).array();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(au.length + 16);
        int i = 0;
        while (i < au.length) {
            int begin = i + startCodeLength(au, i);
            int end = begin;
            while (end < au.length && startCodeLength(au, end) == 0) end++;
            int len = end - begin;
            out.write(len >>> 24);
            out.write(len >>> 16);
            out.write(len >>> 8);
            out.write(len);
            out.write(au, begin, len);
            i = end;
        }
        return out.toByteArray();
    }

    /** A track whose samples live in the spool file. */
    private final class Track extends AbstractTrack implements IMediaTrack {
        private final int index;
        private final String handler;
        private final SampleEntry entry;
        private final TrackMetaData meta = new TrackMetaData();
        private final List<Sample> samples = new ArrayList<>();
        private final List<Long> ptsUs = new ArrayList<>();
        private final List<Long> syncSamples = new ArrayList<>();
        private long lastDurationUs = -1;

        Track(int index, String handler, SampleEntry entry) {
            super(handler + index);
            this.index = index;
            this.handler = handler;
            this.entry = entry;
            meta.setTimescale(90_000L);
            meta.setTrackId(index + 1);
        }

        @Override
        public int getIndex() { return index; }

        @Override
        public void writeData(ByteBuffer data, MediaCodec.BufferInfo info, long durationUs) {
            synchronized (FFMPEGMediaMuxer.this) {
                if (!started) throw new IllegalStateException("writeData while the muxer is not started");
                ByteBuffer b = data.duplicate();
                b.limit(info.offset + info.size).position(info.offset);
                byte[] bytes = new byte[info.size];
                b.get(bytes);
                if ("vide".equals(handler)) bytes = toLengthPrefixed(bytes);
                try {
                    long offset = spool.length();
                    spool.seek(offset);
                    spool.write(bytes);
                    samples.add(new SpooledSample(offset, bytes.length, entry));
                } catch (IOException e) {
                    throw new IllegalStateException("sample spool write failed", e);
                }
                ptsUs.add(info.presentationTimeUs);
                if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) syncSamples.add((long) samples.size());
                lastDurationUs = durationUs;
            }
        }

        @Override public List<SampleEntry> getSampleEntries() { return Collections.singletonList(entry); }

        /** Durations from the rounded absolute times, so rounding never accumulates. */
        @Override
        public long[] getSampleDurations() {
            long scale = meta.getTimescale();
            int n = ptsUs.size();
            long[] d = new long[n];
            for (int i = 0; i + 1 < n; i++) {
                d[i] = ticks(ptsUs.get(i + 1), scale) - ticks(ptsUs.get(i), scale);
            }
            if (n > 0) {
                long lastUs = lastDurationUs > 0 ? lastDurationUs : n > 1 ? ptsUs.get(n - 1) - ptsUs.get(n - 2) : 0;
                d[n - 1] = ticks(lastUs, scale);
            }
            return d;
        }

        @Override
        public long[] getSyncSamples() {
            if (!"vide".equals(handler)) return null;
            long[] s = new long[syncSamples.size()];
            for (int i = 0; i < s.length; i++) s[i] = syncSamples.get(i);
            return s;
        }

        @Override public TrackMetaData getTrackMetaData() { return meta; }
        @Override public String getHandler() { return handler; }
        @Override public List<Sample> getSamples() { return samples; }
        @Override public void close() { }
    }

    private static long ticks(long us, long scale) {
        return Math.round(us * (double) scale / 1_000_000.0);
    }

    /** A sample stored at an offset of the spool file. */
    private final class SpooledSample implements Sample {
        private final long offset;
        private final int size;
        private final SampleEntry entry;

        SpooledSample(long offset, int size, SampleEntry entry) {
            this.offset = offset;
            this.size = size;
            this.entry = entry;
        }

        @Override
        public void writeTo(WritableByteChannel channel) throws IOException {
            channel.write(asByteBuffer());
        }

        @Override public long getSize() { return size; }

        @Override
        public ByteBuffer asByteBuffer() {
            try {
                ByteBuffer b = ByteBuffer.allocate(size);
                FileChannel ch = spool.getChannel();
                while (b.hasRemaining()) {
                    if (ch.read(b, offset + b.position()) < 0) throw new IOException("spool file truncated");
                }
                b.flip();
                return b;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public SampleEntry getSampleEntry() { return entry; }
    }
}
