/*
 * Tests of the GPMF telemetry: GPS fixes become GPMF samples beside the video track of a GoPro
 * MP4, and the clock anchor and sample gate place and order those samples.
 */
package nl.zendefen.multicam.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mp4parser.IsoFile;
import org.mp4parser.PropertyBoxParserImpl;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.muxer.FileRandomAccessSourceImpl;
import org.mp4parser.muxer.Mp4TrackImpl;
import org.mp4parser.muxer.Track;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import nl.zendefen.multicam.workers.camera.CameraEngine;
import nl.zendefen.multicam.workers.camera.FrameRowConfirmer;
import nl.zendefen.multicam.workers.camera.GoProMuxSink;
import nl.zendefen.multicam.workers.camera.SurfaceEncoderShadows;
import nl.zendefen.multicam.workers.virtual.BlackFrameEngine;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {SurfaceEncoderShadows.SurfaceInputCodec.class,
        SurfaceEncoderShadows.EglWindows.class, SurfaceEncoderShadows.EglPresentationTime.class})
public class GpmfTelemetryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** GPS fixes published while black frames record go into the GoPro MP4's GPMF track. */
    @Test
    public void fixesBecomeGpmfSamplesBesideTheVideoTrack() throws Exception {
        File folder = tmp.newFolder();
        CameraEngine.VideoOutputFormat gopro = CameraEngine.VideoOutputFormat.GOPRO_MP4;
        // createSinkFor returns an OutputSink; for GOPRO_MP4 the test expects a GoProMuxSink,
        // which is handed to the sampler.
        GoProMuxSink sink = (GoProMuxSink) CameraEngine.createSinkFor(gopro,
                RuntimeEnvironment.getApplication(), "virtualcamera0");
        BlackFrameEngine engine = new BlackFrameEngine("virtualcamera0", 320, 240, 30, gopro, 0);
        // The base name gives the file video_virtual_0.mp4 that is read back at the end.
        engine.setVideoBaseName("video_virtual_0");
        // The sampler reads fixes from the "gps-test" source, the same key that publish uses
        // below.
        GpmfSampler sampler = new GpmfSampler(sink, TelemetryRegistry.getInstance().source("gps-test"),
                System.nanoTime());
        sampler.start();
        engine.start(sink, folder);
        // Four fixes are published 80 ms apart while frames are being recorded.
        for (int i = 1; i <= 4; i++) {
            Thread.sleep(80);
            // Dividing by 1000.0 keeps the division in floating point, so the first value runs
            // from 52.001 to 52.004 and the sixth steps by 100; no two fixes are equal.
            TelemetryRegistry.getInstance().publish("gps-test", new GpsFix(52.0 + i / 1000.0, 4.5, 12.0, 3.0,
                    0.0, 1_700_000_000_000L + i * 100, 1, System.nanoTime(), Double.NaN, Double.NaN, Double.NaN));
        }
        // Waits for 15 frames but gives up after 5 s, so a slow run still reaches the checks.
        for (long end = System.currentTimeMillis() + 5000; engine.getFrameCount() < 15 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // The sampler is stopped before the engine, whose finalize result is checked next.
        sampler.stop();
        engine.stop();

        assertEquals(null, engine.getFinalizeFailure());
        FrameRowConfirmer.Summary rows = engine.getFrameRowSummary();
        // In confirmed mode, the confirmed count must equal the video track's sample count, which
        // is checked below.
        assertEquals("confirmed", rows.modeName());
        List<String> csv = Files.readAllLines(new File(folder, "frame_timestamps.csv").toPath());
        assertEquals("frame_number,system_time_ms,monotonic_ns,sensor_timestamp_ns", csv.get(0));
        // written equals the number of data rows, which is the CSV's length minus its header.
        assertEquals(rows.written, csv.size() - 1);
        // The first row is frame 1, and its sensor_timestamp_ns column holds 0 for these generated
        // frames.
        assertTrue(csv.get(1).startsWith("1,") && csv.get(1).endsWith(",0"));

        List<Track> tracks = readTracks(new File(folder, "video_virtual_0.mp4"));
        // There are exactly two tracks: video ("vide") and GPMF metadata ("meta").
        assertEquals(2, tracks.size());
        Track video = track(tracks, "vide");
        Track meta = track(tracks, "meta");
        assertEquals("avc1", video.getSampleEntries().get(0).getType());
        assertEquals(rows.confirmed, video.getSamples().size());
        assertEquals("gpmd", meta.getSampleEntries().get(0).getType());
        // The ZERO placeholder at 0, then one sample per fix.
        assertEquals(5, meta.getSamples().size());
    }

    @Test
    public void anchorFindsTheEncoderClockAndGateKeepsSamplesOrdered() {
        // Both clocks are in nanoseconds, while the first-frame times passed to decide are in
        // microseconds, so 4_980_000 µs is 20 ms before mono.
        long mono = 5_000_000_000L;
        long boot = 9_000_000_000L;
        // First frame 20 ms old on the monotonic clock: a fix captured 100 ms later is at 120 ms.
        GpmfClockAnchor onMono = GpmfClockAnchor.decide(4_980_000, mono, boot, mono, 1_000_000, null);
        assertEquals(GpmfClockAnchor.Domain.MONOTONIC, onMono.domain());
        assertEquals(120_000, onMono.toVideoPtsUs(mono + 100_000_000L));
        // 8_980_000 µs is 20 ms before boot, so the boot clock matches; the fix time is still
        // given on the monotonic clock and comes out at the same 120_000 µs.
        GpmfClockAnchor onBoot = GpmfClockAnchor.decide(8_980_000, mono, boot, mono, 1_000_000, true);
        assertEquals(GpmfClockAnchor.Domain.BOOTTIME, onBoot.domain());
        assertEquals(120_000, onBoot.toVideoPtsUs(mono + 100_000_000L));
        // 77 µs is near neither clock, so the anchor falls back; a fix 100 ms after the fourth
        // argument (mono) then lands at 100_000 µs.
        GpmfClockAnchor neither = GpmfClockAnchor.decide(77, mono, boot, mono, 1_000_000, null);
        assertTrue(neither.isFallback());
        assertEquals(100_000, neither.toVideoPtsUs(mono + 100_000_000L));
        // With boot only 500 µs above mono, 4_980_000 µs is 20 ms before mono and 20.5 ms before
        // boot, so both clocks fit, and the anchor reports BOOTTIME.
        GpmfClockAnchor both = GpmfClockAnchor.decide(4_980_000, mono, mono + 500_000, mono, 1_000_000, true);
        assertTrue(both.isAmbiguous());
        assertEquals(GpmfClockAnchor.Domain.BOOTTIME, both.domain());

        // The gate returns the time at which to write a sample, or -1 to drop it; a repeated
        // second argument is refused as the same fix.
        GpmfSampleGate gate = new GpmfSampleGate(2_000_000L);
        // The placeholder (first argument true) is admitted at 0.
        assertEquals(0, gate.admit(true, Long.MIN_VALUE, 0));
        // -300_000 lies just before the first frame, so it is moved to 1, one past the
        // placeholder.
        assertEquals(1, gate.admit(false, 10, -300_000));      // just before the first frame
        assertEquals(-1, gate.admit(false, 10, 500_000));      // the same fix again
        assertEquals(500_000, gate.admit(false, 20, 500_000));
        // 400_000 is behind the last sample at 500_000 but within the window, so it is placed at
        // 500_001 to keep times increasing.
        assertEquals(500_001, gate.admit(false, 30, 400_000)); // late, within the window
        // 3_000_000 µs before the video is more than the 2_000_000 given to the gate, so the
        // sample is dropped.
        assertEquals(-1, gate.admit(false, 40, -3_000_000));   // long before the video
    }

    /** isoparser reads "gpmd" sample entries once told they are plain MPEG sample entries. */
    private static List<Track> readTracks(File mp4) throws Exception {
        Properties boxes = new Properties();
        // The parser's default box map is loaded from its own resource and "gpmd" is added, so the
        // GPMF sample entry parses as an MpegSampleEntry.
        try (InputStream in = IsoFile.class.getResourceAsStream("/isoparser2-default.properties")) {
            boxes.load(in);
        }
        boxes.put("gpmd", "org.mp4parser.boxes.sampleentry.MpegSampleEntry(type)");
        RandomAccessFile file = new RandomAccessFile(mp4, "r");
        IsoFile iso = new IsoFile(file.getChannel(), new PropertyBoxParserImpl(boxes));
        List<Track> tracks = new ArrayList<>();
        // One track is created per trak box, and each reads its samples from the same open file.
        for (TrackBox trak : iso.getMovieBox().getBoxes(TrackBox.class)) {
            tracks.add(new Mp4TrackImpl(trak.getTrackHeaderBox().getTrackId(), iso,
                    new FileRandomAccessSourceImpl(file), mp4.getName()));
        }
        return tracks;
    }

    private static Track track(List<Track> tracks, String handler) {
        for (Track t : tracks) {
            // The handler types "vide" and "meta" tell the video and timed-metadata tracks apart.
            if (t.getHandler().equals(handler)) return t;
        }
        throw new AssertionError("no " + handler + " track");
    }
}
