/*
 * Records one camera stream into an MPEG-4 file that holds an AVC video track and a GPMF telemetry
 * track. start() builds the metadata encoder, then the muxer with its metadata track, then a
 * surface-input AVC encoder whose callbacks all run on a dedicated drain thread. The video track
 * is added, and the muxer started, only when the encoder reports its output format. The first
 * written video frame fixes a clock anchor: later GPS fixes are timestamped on the video PTS
 * clock, and fixes that arrived earlier are buffered and flushed at that moment. stop() signals
 * end of stream, waits on a latch that the drain callback releases, then finalizes the muxer and
 * tears down the encoder, the thread and the metadata encoder, in that order.
 */
package nl.zendefen.multicam.workers.camera;

import android.location.Location;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.zendefen.core.Logger;
import nl.zendefen.multicam.telemetry.GpmfClockAnchor;
import nl.zendefen.multicam.telemetry.GpmfEarlyFixBuffer;
import nl.zendefen.multicam.telemetry.GpmfSampleGate;
import nl.zendefen.multicam.telemetry.GpsFix;
import nl.zendefen.multimedia.metadata.GPMFMetadataEncoder;
import nl.zendefen.multimedia.muxing.FFMPEGMediaMuxer;
import nl.zendefen.multimedia.muxing.IMediaTrack;
import nl.zendefen.multimedia.muxing.MuxerType;

/**
 * {@link OutputSink} backed by a single AVC encoder plus a
 * {@link FFMPEGMediaMuxer}, multiplexing the camera-to-encoder surface with
 * GPMF telemetry into one MP4. Owns its own encoder, muxer, drain thread,
 * and input surface.
 *
 * <p>Telemetry is mapped onto the video PTS clock through a
 * {@link GpmfClockAnchor} decided on the first drained video frame. Until the
 * anchor exists, samples are held in a {@link GpmfEarlyFixBuffer}; once it is
 * established they are flushed in order through the {@link GpmfSampleGate},
 * preceded by a ZERO placeholder when no sample lands at PTS 0.
 *
 * <ul>
 *   <li>{@link #stop()} is the single convergence point. Idempotent.</li>
 *   <li>{@link #getFinalizeFailure()} reports a muxer or codec failure so the
 *       engine can fail the job instead of committing a corrupt file.</li>
 * </ul>
 */
public class GoProMuxSink implements OutputSink {

    private static final String LOG_TAG = "GoProMuxSink";
    private static final int I_FRAME_INTERVAL = 1;  // Key frame every 1 second
    /**
     * Upper bound on how long stop() blocks waiting for the drain callback to see end of stream;
     * after it expires the muxer is finalized anyway.
     */
    private static final long EOS_TIMEOUT_MS = 5000L;

    /**
     * Prefix for every log line and for the drain thread's name, so several sinks running side by
     * side can be told apart.
     */
    private final String engineId;

    // Single AVC encoder + muxer + GPMF metadata encoder
    private MediaCodec encoder;
    /**
     * Created by the encoder in startInternal and handed out by getInputSurface. releaseEncoder
     * nulls it, so after stop() it reads null.
     */
    private Surface encoderInputSurface;
    /**
     * Hosts the Looper on which every DrainCallback method runs; stop() blocks on a latch these
     * callbacks release, so stop() must not be called from this thread.
     */
    private HandlerThread drainThread;
    private FFMPEGMediaMuxer muxer;
    /**
     * Stays null until onOutputFormatChanged adds it, so the drain guard drops any video output
     * that arrives before then.
     */
    private IMediaTrack trackVideo;
    /**
     * Added in startInternal, before the video track, so the muxer already has it when
     * onOutputFormatChanged starts the muxer.
     */
    private IMediaTrack trackMeta;
    private GPMFMetadataEncoder gpmfEncoder;

    // EOS coordination: stop() waits on this latch instead of sleeping.
    private CountDownLatch eosLatch;

    /** Serialises the muxer, its tracks, the GPMF encoder and the anchor/gate state. */
    private final Object muxerLock = new Object();

    // Set once the video track is added and the muxer started (drain thread).
    // Guarded by muxerLock.
    private boolean muxerStarted = false;
    // True once muxer.stop() has been called (i.e., the MP4 has been finalized).
    // Guarded by muxerLock.
    private boolean finalized = false;
    // stop() intent guard. Set the first time stop() (or a failed start) runs,
    // so the cleanup in stop() happens at most once. Also stops telemetry from
    // writing further samples. Guarded by muxerLock.
    private boolean stopped = false;

    // Pause flag: while true, video frames and telemetry are not written
    // while the session/encoder keeps producing. Written by the caller and
    // read on the encoder HandlerThread, hence volatile.
    private volatile boolean paused = false;
    // One-shot guard against a second start(); never reset.
    private final AtomicBoolean startCalled = new AtomicBoolean(false);
    // A muxer/codec failure is latched here so the engine can surface it via
    // getFinalizeFailure() instead of committing a corrupt file.
    // Per-frame writeData failures are counted so the engine can react to them.
    private final FinalizeFailure finalizeFailure = new FinalizeFailure();
    /**
     * Counts per-frame video writeData failures; a failure is logged only when
     * recordAndGetLogNumber returns a positive number.
     */
    private final FrameWriteFailures frameWriteFailures = new FrameWriteFailures();

    // Before the video anchor exists, telemetry is held alongside its
    // capture-clock timestamp; once the anchor is established the buffer is
    // mapped onto the video PTS clock and flushed through the gate.
    // Gate state is only read/written under muxerLock.
    private final GpmfEarlyFixBuffer<GpsFix> earlyFixes = new GpmfEarlyFixBuffer<>();
    /**
     * Constructed with 2_000_000L. admit() returns the PTS to write, or -1 to drop the sample.
     * Both the early flush and the live path go through this one gate, so its state covers every
     * telemetry sample.
     */
    private final GpmfSampleGate gate = new GpmfSampleGate(2_000_000L);

    // Video-anchor state (see GpmfClockAnchor).
    // When videoAnchored, videoPtsUs = presentationTimeUs - firstVideoPtsUs.
    // firstVideoWallNanos = System.nanoTime() at the first drained video frame.
    // lastVideoPtsUs keeps the written video PTS strictly increasing.
    private GpmfClockAnchor clockAnchor;
    /**
     * Set to true on the drain thread only after establishGpmfAnchorLocked has run, so
     * submitTelemetry never sees the anchored state without a clockAnchor.
     */
    private boolean videoAnchored = false;
    /**
     * Encoder PTS of the first written frame. Every written video PTS has this subtracted, so the
     * file's video starts at 0.
     */
    private long firstVideoPtsUs = 0;
    private long firstVideoWallNanos = 0;
    /**
     * Starts at -1 so that a first rebased PTS of 0 passes the strictly-increasing check
     * unchanged.
     */
    private long lastVideoPtsUs = -1;

    /**
     * The drain thread copies this into a local once per frame, so a concurrent
     * setFrameListener(null) cannot null it between the check and the call.
     */
    private volatile FrameListener frameListener;
    // Driver timestamp domain of this camera's samples. null = unknown.
    private volatile Boolean sensorTimestampRealtime;
    // Encoding frame rate, set in startInternal().
    private int fps;
    // Rotation flagged on the encoder's output MediaFormat (rotation-degrees)
    // before muxer.start(), captured at start time.
    private volatile int rotationDegrees = 0;
    /**
     * Snapshot of rotationDegrees taken in startInternal. onOutputFormatChanged applies this
     * snapshot, so a setRotationDegrees call after start() does not change the file.
     */
    private volatile int startRotationDegrees = 0;
    // Optional frame clock; when set, the GPMF anchor is a virtual one.
    private volatile GpmfClockAnchor.FrameClock virtualFrameClock;

    /**
     * Construction allocates nothing native; the codec, muxer, thread and GPMF encoder are all
     * created in start().
     */
    public GoProMuxSink(String engineId) {
        this.engineId = engineId;
    }

    @Override
    public void setRotationDegrees(int degrees) {
        // Stored already normalized. It takes effect only if called before start(), because
        // start() takes the snapshot.
        this.rotationDegrees = RotationDegrees.normalize(degrees, engineId);
    }

    @Override
    public void start(CameraEngine.VideoOutputFormat format, Size size, int fps, File targetFile)
            throws Exception {
        // compareAndSet makes start one-shot even when calls race. A failed start also stays
        // consumed, so the sink cannot be started again.
        if (!startCalled.compareAndSet(false, true)) {
            throw new IllegalStateException(engineId + ": start() called twice");
        }
        try {
            startInternal(format, size, fps, targetFile);
        } catch (Exception | Error startFailure) {
            // Any failure, including an Error, first unwinds the partly built resources; the
            // original throwable is then rethrown unchanged.
            abortFailedStart(startFailure);
            throw startFailure;
        }
    }

    /**
     * Actual setup run by {@link #start} after the one-shot guard. If it throws
     * part-way, {@link #abortFailedStart} unwinds what was created here.
     */
    private void startInternal(CameraEngine.VideoOutputFormat format, Size size, int fps,
                               File targetFile) throws Exception {
        // Kept for the per-frame duration (1_000_000 / fps microseconds) and for the anchor slack;
        // for example, 30 fps gives 33_333 us per frame.
        this.fps = fps;
        this.startRotationDegrees = rotationDegrees;

        Logger.info(LOG_TAG, engineId + ": Configuring GoProMuxSink "
                + size.getWidth() + "x" + size.getHeight() + " @ " + fps + " fps -> "
                + targetFile.getAbsolutePath());

        // 1. GPMF metadata encoder.
        this.gpmfEncoder = new GPMFMetadataEncoder(engineId, /* cumulativeStream */ true);

        // 2. Muxer. The GPMF track is added now; the video track is added
        // once the encoder reports its output format.
        this.muxer = new FFMPEGMediaMuxer();
        this.muxer.setMuxerType(MuxerType.MPEG4);
        this.muxer.setOutputPath(targetFile.getAbsolutePath());
        // Taken under muxerLock because trackMeta is also read by submitTelemetry and by the drain
        // thread.
        synchronized (muxerLock) {
            this.trackMeta = muxer.addTrack(gpmfEncoder.getMediaFormat());
        }

        // 3. Video encoder with surface input.
        MediaFormat videoFmt = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, size.getWidth(), size.getHeight());
        // The bitrate helper takes only fps as input, not the frame size.
        videoFmt.setInteger(MediaFormat.KEY_BIT_RATE, FrameRatePlan.videoBitrate(fps));
        videoFmt.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        videoFmt.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        // Surface color format is what lets the codec take its input from createInputSurface
        // instead of from byte buffers.
        videoFmt.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        // The thread must be running before its Looper is taken. The handler is passed to the
        // encoder factory so that codec callbacks arrive on this thread and not on the caller's.
        this.drainThread = new HandlerThread(engineId + "_gpmf_drain");
        this.drainThread.start();
        Handler drainHandler = new Handler(drainThread.getLooper());

        // Created before the encoder exists, so an EOS or error callback always finds a latch to
        // count down.
        this.eosLatch = new CountDownLatch(1);
        this.encoder = AvcEncoderFactory.createConfigured(
                "GoProMuxSink", videoFmt, new DrainCallback(), drainHandler);
        // The input surface is taken between configuration and start(), the window MediaCodec
        // allows for createInputSurface.
        this.encoderInputSurface = encoder.createInputSurface();
        this.encoder.start();

        Logger.info(LOG_TAG, engineId + ": Encoder started, GPMF track registered");
    }

    /**
     * Feeds one {@link GpsFix} into the GPMF track.
     *
     * <p>Pre-anchor samples (no video frame drained yet) are held alongside
     * their capture timestamp and flushed once the anchor lands (see
     * {@code establishGpmfAnchorLocked}). Post-anchor samples are mapped onto
     * the video PTS clock and pass the ingress gate.
     */
    public void submitTelemetry(GpsFix fix, long capturedNs) {
        // Null fixes are dropped silently. GpsFix.ZERO is recognized by identity and flagged as
        // the placeholder sample.
        if (fix == null) return;
        synchronized (muxerLock) {
            // Fixes that arrive after stop, after finalization or during a pause are discarded,
            // not buffered, so nothing from a paused span is flushed later.
            if (finalized || stopped || paused) return;
            boolean zero = fix == GpsFix.ZERO;
            // The live path is used only when the muxer runs and the anchor exists. Otherwise,
            // including before the video format is known, the fix goes to earlyFixes.
            if (muxerStarted && videoAnchored && clockAnchor != null
                    && trackMeta != null && gpmfEncoder != null) {
                // The anchor maps the capture time onto the video PTS clock; the gate then may
                // adjust that PTS or return -1 to drop the sample.
                long vpts = clockAnchor.toVideoPtsUs(capturedNs);
                long ts = gate.admit(zero, capturedNs, vpts);
                if (ts == -1) return;
                writeGpmfLocked(fix, ts);
                return;
            }
            // Buffered with its capture time and placeholder flag. Mapping waits until
            // establishGpmfAnchorLocked drains the buffer, which happens only if a video frame is
            // ever written.
            earlyFixes.add(fix, capturedNs, zero);
        }
    }

    /**
     * Encode one fix and write it to the data track. Must hold
     * {@link #muxerLock}; {@code ts} is the gate-assigned PTS.
     */
    private void writeGpmfLocked(GpsFix fix, long ts) {
        // GPMFMetadataEncoder takes android.location.Location, so rebuild one
        // from the fix. 2D speed is used.
        Location loc = new Location("gpmf");
        loc.setLatitude(fix.latDeg);
        loc.setLongitude(fix.lonDeg);
        // A zero altitude, a negative speed and a non-positive UTC time are treated as absent and
        // left unset on the Location.
        if (fix.altM != 0) loc.setAltitude(fix.altM);
        if (fix.speed2dMps >= 0) loc.setSpeed((float) fix.speed2dMps);
        if (fix.utcEpochMs > 0) loc.setTime(fix.utcEpochMs);
        // The location and the UTC stamp are fed in first. encodeData then yields the payload, or
        // null, in which case nothing is written for this fix.
        gpmfEncoder.submitLocation(loc);
        if (fix.utcEpochMs > 0) {
            gpmfEncoder.submitTimestampMillisUTC(fix.utcEpochMs);
        }
        ByteBuffer meta = gpmfEncoder.encodeData();
        if (meta == null) return;
        MediaCodec.BufferInfo metaInfo = new MediaCodec.BufferInfo();
        // The whole buffer, from 0 to its limit, becomes one sample at the gate-assigned PTS with
        // no flags set.
        metaInfo.set(0, meta.limit(), ts, 0);
        trackMeta.writeData(meta, metaInfo, /* durationUs unknown */ -1);
    }

    /**
     * Records whether the sensor stamps from the realtime clock; used when
     * the GPMF anchor is decided. Read on the encoder drain thread — volatile.
     */
    public void setSensorTimestampRealtime(boolean realtime) {
        // Autoboxed into the Boolean field. If this is never called the field stays null, and the
        // anchor decision receives null as unknown.
        this.sensorTimestampRealtime = realtime;
    }

    @Override
    public boolean reportsWrittenFrames() {
        // True because the drain callback calls onVideoFrameWritten for each frame it actually
        // writes to the muxer.
        return true;
    }

    @Override
    public void setFrameListener(FrameListener l) {
        this.frameListener = l;
    }

    /**
     * Install a frame clock; when set, {@link #establishGpmfAnchorLocked}
     * uses a virtual anchor instead of deciding from the measured clocks.
     */
    public void setVirtualFrameClock(GpmfClockAnchor.FrameClock clock) {
        // Must be installed before the first frame is drained; the anchor is decided only once, so
        // a later call has no effect on it.
        this.virtualFrameClock = clock;
    }

    /**
     * Stop writing video frames and telemetry while the session keeps running.
     */
    @Override
    public void pause() {
        synchronized (muxerLock) {
            if (paused) return;
            // Only the flag changes. The encoder keeps producing, and the drain callback releases
            // those buffers unwritten. Rebasing uses the encoder clock, so after resume the video
            // PTS jumps by the length of the pause.
            paused = true;
            Logger.info(LOG_TAG, engineId + ": GoProMuxSink paused (drain + telemetry gated)");
        }
    }

    @Override
    public void resume() {
        synchronized (muxerLock) {
            if (!paused) return;
            paused = false;
            Logger.info(LOG_TAG, engineId + ": GoProMuxSink resumed");
        }
    }

    /**
     * Signal end-of-stream to the encoder and wait for the muxer to finalize.
     *
     * <p>Waits for the drain callback to see {@code BUFFER_FLAG_END_OF_STREAM},
     * signaled via a {@link CountDownLatch} with a bounded timeout, so trailing
     * samples are flushed before {@code muxer.stop()} runs.
     *
     * <p>This method must run on a non-drain thread, otherwise the EOS
     * callback cannot run while stop() is blocking and the full timeout is
     * spent every time.
     *
     * <p>{@link #stopped} makes repeated {@code stop()} calls a no-op.
     */
    @Override
    public void stop() throws Exception {
        // Un-pausing first lets the drain guard write buffers again while EOS is pending, instead
        // of dropping them as paused.
        if (paused) {
            resume();
        }

        // Until start() has fired there is nothing to finalize.
        if (!startCalled.get()) {
            return;
        }
        // Claim stop intent atomically; a second call short-circuits here.
        boolean alreadyStopped;
        synchronized (muxerLock) {
            alreadyStopped = stopped;
            // From here on submitTelemetry discards every fix, and any later stop() call returns
            // as a no-op.
            stopped = true;
        }
        if (alreadyStopped) {
            Logger.info(LOG_TAG, engineId + ": stop() called again — no-op");
            return;
        }
        Logger.info(LOG_TAG, engineId + ": Stopping encoder...");

        // Signal EOS to the encoder. If that throws IllegalStateException no
        // EOS callback will come, so release the latch right away.
        MediaCodec encoderRef = this.encoder;
        if (encoderRef != null) {
            try {
                // For a surface-input encoder, this asks the codec to emit a final buffer flagged
                // END_OF_STREAM through the drain callback.
                encoderRef.signalEndOfInputStream();
            } catch (IllegalStateException ise) {
                Logger.warning(LOG_TAG, engineId + ": signalEndOfInputStream failed (no frames?): " + ise.getMessage());
                // Counting down here keeps the await below from spending the full timeout.
                this.eosLatch.countDown();
            }
            // Wait for the drain callback to observe BUFFER_FLAG_END_OF_STREAM.
            // Bounded so a wedged encoder can't hang forever.
            CountDownLatch latch = this.eosLatch;
            if (latch != null) {
                try {
                    // The latch is released by the EOS branch of onOutputBufferAvailable or by
                    // onError. On timeout, stop() carries on with teardown anyway.
                    if (!latch.await(EOS_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        Logger.warning(LOG_TAG, engineId + ": EOS wait timed out after " + EOS_TIMEOUT_MS + "ms");
                    }
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for the caller and continues with teardown
                    // instead of abandoning it.
                    Thread.currentThread().interrupt();
                    Logger.warning(LOG_TAG, engineId + ": interrupted while waiting for EOS");
                }
            }
        }

        // Stop the muxer. Idempotent — guarded by `finalized`. If the EOS
        // wait timed out, trailing samples may still be in flight.
        stopMuxerIfNeeded();

        // The encoder is released only after the muxer has been finalized or dropped, so a late
        // drain callback sees finalized set and writes nothing.
        releaseEncoder();

        // Quit the drain thread after the current message; bounded join so a
        // stuck callback can't hang the caller.
        HandlerThread dt = this.drainThread;
        if (dt != null) {
            // quitSafely lets callbacks already queued finish first. The field is cleared before
            // the join, so no other path can quit this thread again.
            dt.quitSafely();
            this.drainThread = null;
            try {
                // Waits at most 2000 ms; if the thread is still alive after that, stop() proceeds
                // regardless.
                dt.join(2000);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }

        // Closed last, after the drain thread is gone. Closing holds muxerLock, so it cannot
        // overlap a writeGpmfLocked call.
        closeGpmfEncoder();
        Logger.info(LOG_TAG, engineId + ": Stopped");
    }

    /**
     * Latched muxer or codec failure message, or null when none was recorded.
     */
    @Override
    public String getFinalizeFailure() {
        return finalizeFailure.get();
    }

    @Override
    public long getFailedFrameWrites() {
        // Number of video frame writes the drain callback recorded as failed.
        return frameWriteFailures.get();
    }

    /**
     * Unwind a partially completed {@link #startInternal}. A failure while
     * closing the GPMF encoder is attached to {@code startFailure}.
     */
    private void abortFailedStart(Throwable startFailure) {
        synchronized (muxerLock) {
            // Setting stopped first turns a later stop() into a no-op.
            stopped = true;
        }
        releaseEncoder();
        synchronized (muxerLock) {
            // The muxer is dropped without calling stop(). finalized = true and the null field
            // keep stopMuxerIfNeeded and the drain callback away from it.
            finalized = true;
            muxer = null;
            trackVideo = null;
            trackMeta = null;
        }
        HandlerThread dt = this.drainThread;
        this.drainThread = null;
        if (dt != null) {
            // Unlike stop(), no join here: the thread is only asked to quit.
            dt.quitSafely();
        }
        try {
            closeGpmfEncoder();
        } catch (RuntimeException | Error closeFailure) {
            // The close failure is attached as suppressed, so the start failure remains the
            // throwable rethrown to the caller.
            startFailure.addSuppressed(closeFailure);
        }
    }

    /** Release the sink-owned GPMF native encoder on stop and failed-start paths. */
    private void closeGpmfEncoder() {
        synchronized (muxerLock) {
            // Null when start failed before the GPMF encoder was created.
            if (gpmfEncoder != null) {
                gpmfEncoder.close();
            }
        }
    }

    /**
     * Stop the muxer exactly once, guarded by {@link #finalized}. Called
     * from the drain callback's EOS branch and from {@link #stop()}.
     *
     * <p>A throw from {@code muxer.stop()} is logged, recorded in
     * {@link #finalizeFailure} and swallowed; {@code finalized} and
     * {@code muxer = null} still run so no retry re-enters the muxer.
     */
    private void stopMuxerIfNeeded() {
        synchronized (muxerLock) {
            // The field is cleared on every path, so later calls return here at once.
            if (muxer == null) return;
            // A muxer that never started, because no output format arrived or muxer.start()
            // failed, is dropped without stop(), and finalized stays false.
            if (muxerStarted && !finalized) {
                try {
                    muxer.stop();
                } catch (Exception e) {
                    Logger.error(LOG_TAG, engineId + ": muxer.stop() threw: " + e.getMessage());
                    finalizeFailure.record("muxer.stop() threw", e);
                }
                finalized = true;
            }
            muxer = null;
        }
    }

    // --- Encoder drain callback ---

    private final class DrainCallback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
            // Surface input — no-op.
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
            try {
                boolean isEos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                boolean isCodecConfig = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;

                // Sentinel meaning no frame was written, so the listener is not notified.
                long writtenPts = Long.MIN_VALUE;
                long failureLog = 0;
                Exception failure = null;
                synchronized (muxerLock) {
                    // Codec-config buffers, empty buffers, and anything that arrives before muxer
                    // start, after finalize, or while paused are released without being
                    // written.
                    if (!isCodecConfig && bufferInfo.size > 0
                            && muxerStarted && !finalized
                            && trackVideo != null && !paused) {
                        // Anchor on the first real frame: record its PTS and
                        // the clocks, then decide the GPMF anchor so early
                        // fixes flush before this frame is written.
                        if (!videoAnchored) {
                            firstVideoPtsUs = bufferInfo.presentationTimeUs;
                            // The wall and boot clocks are read as soon as the frame arrives; the
                            // anchor decision compares them with the encoder PTS.
                            firstVideoWallNanos = System.nanoTime();
                            long realtimeNow = SystemClock.elapsedRealtimeNanos();
                            Logger.info(LOG_TAG, engineId + ": Video anchor captured: firstVideoPtsUs="
                                    + firstVideoPtsUs + "us, firstVideoWallNanos=" + firstVideoWallNanos + "ns");
                            // Runs before videoAnchored is set and before this frame is written,
                            // so the flushed early fixes precede the first video sample in the
                            // file.
                            establishGpmfAnchorLocked(realtimeNow);
                            videoAnchored = true;
                        }
                        // Rebase onto the first frame's PTS; clamp negatives and
                        // keep the PTS strictly increasing for the MP4.
                        long videoPtsUs = bufferInfo.presentationTimeUs - firstVideoPtsUs;
                        if (videoPtsUs < 0) videoPtsUs = 0;
                        if (videoPtsUs <= lastVideoPtsUs) {
                            videoPtsUs = lastVideoPtsUs + 1;
                        }
                        lastVideoPtsUs = videoPtsUs;
                        ByteBuffer videoData = mediaCodec.getOutputBuffer(i);
                        if (videoData != null) {
                            MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
                            videoInfo.set(bufferInfo.offset, bufferInfo.size, videoPtsUs,
                                    bufferInfo.flags);
                            try {
                                // Duration is one frame interval in microseconds. The codec's
                                // original flags, such as the key-frame flag, are passed on
                                // unchanged.
                                trackVideo.writeData(videoData, videoInfo, 1_000_000L / fps);
                                writtenPts = bufferInfo.presentationTimeUs;
                            } catch (Exception e) {
                                failure = e;
                                // The exception is kept so the log line can be written after
                                // muxerLock is released.
                                failureLog = frameWriteFailures.recordAndGetLogNumber();
                            }
                        }
                    }
                }
                if (failureLog > 0) {
                    Logger.error(LOG_TAG, engineId + ": " + FrameWriteFailures.describe(failureLog, failure));
                }

                // Released once on the normal path, after the write, because the ByteBuffer
                // belongs to the codec until it is released.
                mediaCodec.releaseOutputBuffer(i, false);
                // Notify the listener after the buffer is released.
                if (writtenPts != Long.MIN_VALUE) {
                    FrameListener fl = frameListener;
                    if (fl != null) {
                        try { fl.onVideoFrameWritten(writtenPts); }
                        catch (RuntimeException ignore) {
                            Logger.warning(LOG_TAG, engineId + ": frame listener failed: " + ignore.getMessage());
                        }
                    }
                }

                if (isEos) {
                    // The EOS buffer finalizes the muxer on the drain thread itself; stop() then
                    // finds it finalized and only clears the field.
                    stopMuxerIfNeeded();
                    // Wake up stop() — there's nothing more to drain.
                    CountDownLatch latch = eosLatch;
                    if (latch != null) latch.countDown();
                    // Reaching here means the muxer.stop() attempt ran, not
                    // that the file is good; failures are in finalizeFailure.
                    Logger.info(LOG_TAG, engineId + ": EOS received — muxer finalize attempted");
                }

            } catch (Exception e) {
                Logger.error(LOG_TAG, engineId + ": Drain error: " + e.getMessage());
                // Release may fail again if it already ran above; that second failure is ignored.
                try { mediaCodec.releaseOutputBuffer(i, false); } catch (Exception ignore) {}
            }
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            Logger.error(LOG_TAG, engineId + ": Codec error: " + e.getMessage());
            // The encoder is unusable; release stop() from its EOS wait.
            if (!e.isTransient()) {
                finalizeFailure.record("codec error", e);
                CountDownLatch latch = eosLatch;
                if (latch != null && latch.getCount() > 0) latch.countDown();
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            synchronized (muxerLock) {
                // Runs at most once: muxerStarted blocks later format changes, and a null muxer
                // means stop or a failed start has already run.
                if (muxer != null && !muxerStarted) {
                    try {
                        if (startRotationDegrees != 0) {
                            // Rotation is written into the format before addTrack, so the video
                            // track is registered with it.
                            mediaFormat.setInteger("rotation-degrees", startRotationDegrees);
                        }
                        trackVideo = muxer.addTrack(mediaFormat);
                        muxer.start();
                        // Set only after start succeeds. If adding the track or starting fails,
                        // muxerStarted stays false, every frame is dropped, and muxer.stop() is
                        // never called.
                        muxerStarted = true;
                        Logger.info(LOG_TAG, engineId + ": Muxer started (videoTrack="
                                + trackVideo.getIndex() + ", metaTrack=" + trackMeta.getIndex() + ")");
                    } catch (Exception e) {
                        Logger.error(LOG_TAG, engineId + ": muxer.start() failed: " + e.getMessage());
                        finalizeFailure.record("muxer.start() failed", e);
                    } catch (Error e) {
                        Logger.error(LOG_TAG, engineId + ": muxer.start() failed: " + e);
                        finalizeFailure.record("muxer.start() failed", e);
                    }
                }
            }
        }
    }

    // --- Helpers ---

    /**
     * Decide {@link #clockAnchor} from the first video frame and flush the
     * early-fix buffer through the gate in order, starting with a ZERO
     * placeholder when no buffered fix maps to PTS 0. Must hold
     * {@link #muxerLock}.
     */
    private void establishGpmfAnchorLocked(long elapsedRealtimeNanos) {
        GpmfClockAnchor.FrameClock vfc = this.virtualFrameClock;
        if (vfc != null) {
            // With a frame clock installed, the measured clocks and the sensor timestamp domain
            // are not consulted.
            clockAnchor = GpmfClockAnchor.virtual(firstVideoPtsUs, vfc);
        } else {
            // Slack of three frame intervals, at least one second.
            long slackUs = Math.max(1_000_000L, 3_000_000L / Math.max(1, fps));
            clockAnchor = GpmfClockAnchor.decide(
                    firstVideoPtsUs, firstVideoWallNanos, elapsedRealtimeNanos, firstVideoWallNanos,
                    slackUs, sensorTimestampRealtime);
        }
        String anchorLog = engineId + ": GPMF anchor: firstVideoPtsUs=" + firstVideoPtsUs
                + "us, nanoTime=" + firstVideoWallNanos + "ns, elapsedRealtimeNanos="
                + elapsedRealtimeNanos + "ns, " + clockAnchor.describe();
        if (clockAnchor.isFallback()) {
            Logger.warning(LOG_TAG, anchorLog
                    + " — encoder PTS fits neither CLOCK_MONOTONIC nor CLOCK_BOOTTIME;"
                    + " falling back to drain-time anchor (GPS may lead video by the"
                    + " encoder latency)");
        } else {
            Logger.info(LOG_TAG, anchorLog);
        }
        if (clockAnchor.isAmbiguous()) {
            Logger.info(LOG_TAG, engineId + ": GPMF anchor: nanoTime and boottime"
                    + " windows both match (clocks within lag), sensorTimestampRealtime="
                    + sensorTimestampRealtime + " -> " + clockAnchor.domain());
        }
        // drain maps every buffered fix onto the video clock and returns them in order; the list
        // is modified below, so it must be mutable.
        List<GpmfEarlyFixBuffer.Mapped<GpsFix>> fixes = earlyFixes.drain(clockAnchor);
        // Example: if the earliest buffered fix maps to 40_000 us, a ZERO placeholder with capture
        // time Long.MIN_VALUE is inserted first so that the telemetry track starts at 0.
        if (fixes.isEmpty() || fixes.get(0).ptsUs != 0) {
            fixes.add(0, new GpmfEarlyFixBuffer.Mapped<>(
                    GpsFix.ZERO, 0L, Long.MIN_VALUE, true));
        }
        int flushed = 0;
        for (GpmfEarlyFixBuffer.Mapped<GpsFix> m : fixes) {
            try {
                long ts = gate.admit(m.zero, m.capturedNs, m.ptsUs);
                // Fixes the gate rejects are skipped and not counted as flushed.
                if (ts == -1) continue;
                writeGpmfLocked(m.fix, ts);
                flushed++;
            } catch (Exception e) {
                // One failing fix must not abort the rest of the flush.
                Logger.warning(LOG_TAG, engineId + ": early GPMF write failed: " + e.getMessage());
            }
        }
        // fixes is never empty here because of the placeholder insertion, so get(0) cannot throw.
        Logger.info(LOG_TAG, engineId + ": GPMF early fixes flushed: " + flushed
                + " (first at ptsUs=" + fixes.get(0).ptsUs
                + (fixes.get(0).zero ? ", ZERO placeholder" : "") + ")");
    }

    private void releaseEncoder() {
        // Take local references and null the fields first, so a throwing
        // stop()/release() can't leave a dead codec behind in the field.
        MediaCodec encRef = this.encoder;
        this.encoder = null;
        Surface surfRef = this.encoderInputSurface;
        this.encoderInputSurface = null;
        if (encRef != null) {
            // stop and release are tried separately, so a throwing stop() still lets the codec be
            // released.
            try { encRef.stop(); } catch (Exception e) {
                Logger.warning(LOG_TAG, engineId + ": encoder.stop() threw: " + e.getMessage());
            }
            try { encRef.release(); } catch (Exception e) {
                Logger.warning(LOG_TAG, engineId + ": encoder.release() threw: " + e.getMessage());
            }
        }
        if (surfRef != null) {
            // The surface is released after the codec that created it.
            try { surfRef.release(); } catch (Exception e) {
                Logger.warning(LOG_TAG, engineId + ": input surface release threw: " + e.getMessage());
            }
        }
    }

    // --- Pull surface ---

    /** Camera writes directly to this — no drawing between. */
    @Override public Surface getInputSurface() { return encoderInputSurface; }
    @Override public boolean isPaused() { return paused; }
    /**
     * Nothing to do here, because the encoder has been running since start().
     */
    @Override public void onCameraSessionStarted() {}
    /**
     * Raw GPMF samples are ignored; telemetry enters this sink only through submitTelemetry.
     */
    @Override public void onGpmfSample(byte[] sample, long samplePtsUs) {}
}
