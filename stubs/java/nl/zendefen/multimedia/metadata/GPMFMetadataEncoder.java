/*
 * Stand-in for the maker's native GPMF encoder (not available), with the members the app calls.
 * It writes GoPro GPMF key-length-value payloads (8-byte header: FourCC key, type char, structure
 * size, big-endian repeat count; data padded to 32 bits): one DEVC per payload, holding DVID, DVNM
 * (the encoder id) and a GPS STRM with STNM, GPSF, GPSU (last UTC stamp), UNIT, SCAL and GPS5
 * (latitude, longitude, altitude, 2D and 3D speed, scaled to integers). A cumulative stream puts
 * every location submitted since the last payload into it; otherwise only the newest one.
 */
package nl.zendefen.multimedia.metadata;

import android.location.Location;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nl.zendefen.multimedia.muxing.FFMPEGMediaMuxer;

public class GPMFMetadataEncoder {

    private static final int[] GPS5_SCALE = {10_000_000, 10_000_000, 1000, 1000, 100};

    private final String id;
    private final boolean cumulativeStream;
    private final List<Location> pending = new ArrayList<>();
    private long utcMillis = -1;
    private boolean closed;

    public GPMFMetadataEncoder(String id, boolean cumulativeStream) {
        this.id = id;
        this.cumulativeStream = cumulativeStream;
    }

    /** Format of the metadata track ("gpmd" samples). */
    public MediaFormat getMediaFormat() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, FFMPEGMediaMuxer.MIME_GPMD);
        return format;
    }

    public synchronized void submitLocation(Location location) {
        if (closed) return;
        if (!cumulativeStream) pending.clear();
        pending.add(new Location(location));
    }

    public synchronized void submitTimestampMillisUTC(long millis) {
        utcMillis = millis;
    }

    /** One GPMF payload with the pending locations, or null when there are none. */
    public synchronized ByteBuffer encodeData() {
        if (closed || pending.isEmpty()) return null;
        ByteArrayOutputStream strm = new ByteArrayOutputStream();
        klv(strm, "STNM", 'c', 1, ascii("GPS (Lat., Long., Alt., 2D speed, 3D speed)"));
        Location newest = pending.get(pending.size() - 1);
        boolean hasFix = newest.getLatitude() != 0 || newest.getLongitude() != 0;
        klv(strm, "GPSF", 'L', 4, ByteBuffer.allocate(4).putInt(!hasFix ? 0 : newest.hasAltitude() ? 3 : 2).array());
        if (utcMillis >= 0) {
            SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss.SSS", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            klv(strm, "GPSU", 'U', 16, ascii(f.format(new Date(utcMillis))));
        }
        klv(strm, "UNIT", 'c', 3, ascii("degdegm\0\0m/sm/s"));
        ByteBuffer scal = ByteBuffer.allocate(20);
        for (int s : GPS5_SCALE) scal.putInt(s);
        klv(strm, "SCAL", 'l', 4, scal.array());
        ByteBuffer gps5 = ByteBuffer.allocate(20 * pending.size());
        for (Location l : pending) {
            double[] v = {l.getLatitude(), l.getLongitude(), l.getAltitude(), l.getSpeed(), l.getSpeed()};
            for (int i = 0; i < 5; i++) gps5.putInt((int) Math.round(v[i] * GPS5_SCALE[i]));
        }
        klv(strm, "GPS5", 'l', 20, gps5.array());
        pending.clear();

        ByteArrayOutputStream devc = new ByteArrayOutputStream();
        klv(devc, "DVID", 'L', 4, ByteBuffer.allocate(4).putInt(1).array());
        klv(devc, "DVNM", 'c', 1, ascii(id));
        klv(devc, "STRM", '\0', 1, strm.toByteArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        klv(out, "DEVC", '\0', 1, devc.toByteArray());
        return ByteBuffer.wrap(out.toByteArray());
    }

    public synchronized void close() {
        closed = true;
        pending.clear();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Appends one KLV item: repeat = data length / structure size, data padded to 4 bytes. */
    private static void klv(ByteArrayOutputStream out, String key, char type, int structSize, byte[] data) {
        int repeat = data.length / structSize;
        out.write(ascii(key), 0, 4);
        out.write(type);
        out.write(structSize);
        out.write(repeat >>> 8);
        out.write(repeat);
        out.write(data, 0, data.length);
        for (int pad = (4 - data.length % 4) % 4; pad > 0; pad--) out.write(0);
    }
}
