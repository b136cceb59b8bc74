/*
 * Encodes frames drawn onto a codec input Surface as H.264 and writes them to an MP4 file through
 * MediaMuxer, with every codec callback running on a private HandlerThread. start() builds the
 * format, drain thread, encoder and muxer, then starts the encoder. The muxer itself starts later,
 * in onOutputFormatChanged, once the encoder reports its real output format. Each output buffer is
 * written under muxerLock unless the sink is paused or finalized, and the timestamp of each written
 * frame goes to an optional listener. stop() signals end of stream and waits on a latch that the
 * drain thread releases after finalizing the muxer; it then releases the encoder and ends the
 * thread.
 */
package nl.zendefen.multicam.workers.camera;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.zendefen.core.Logger;

/**
 * {@link OutputSink} based on a directly-driven {@link MediaCodec} →
 * {@link MediaMuxer} MP4 pipeline.
 *
 * <p>The {@link Surface} returned by {@link #getInputSurface()} is the
 * encoder's input. While paused the drain callback drops encoded frames
 * instead of writing them to the muxer.</p>
 */
public class MediaCodecMp4Sink implements OutputSink {

    private static final String LOG_TAG = "MediaCodecMp4Sink";

    /**
     * Passed as KEY_BIT_RATE. At 30 fps this averages about 333,000 bits per encoded frame.
     */
    private static final int VIDEO_BIT_RATE      = 10_000_000;
    /**
     * Passed as KEY_I_FRAME_INTERVAL. At 30 fps this requests a sync frame roughly every 30
     * frames.
     */
    private static final int I_FRAME_INTERVAL    = 1; // seconds
    /**
     * Longest time stop() waits for EOS or a codec error. After a timeout stop() goes on and
     * finalizes the muxer itself.
     */
    private static final long EOS_TIMEOUT_MS     = 3_000;

    /**
     * Prefixed to every log line and used to name the drain thread.
     */
    private final String engineId;

    /**
     * Set in startInternal() and cleared by releaseEncoder(). It is null before start and after
     * teardown.
     */
    private MediaCodec       encoder;
    private MediaMuxer       muxer;
    /**
     * Index returned by addTrack(). It stays -1 until onOutputFormatChanged succeeds and is only
     * meaningful while muxerStarted is true.
     */
    private int              muxerTrack = -1;
    /**
     * True only between a successful muxer.start() and the muxer.stop() call. Writes and
     * finalization both check it, so the muxer is never written before start and never stopped
     * twice.
     */
    private boolean          muxerStarted = false;
    private final Object     muxerLock = new Object(); // serialises muxer start/stop and track index

    /**
     * Created by the encoder after configure and before encoder.start(). It is released together
     * with the encoder.
     */
    private Surface          encoderInputSurface;

    // Drain-thread handshake
    private HandlerThread    drainThread;
    /**
     * Counted down once, from one of three places: the drain thread after finalizing on EOS,
     * onError for a non-transient error, or stop() when signalling EOS fails.
     */
    private CountDownLatch   eosLatch;

    // State
    private boolean          stopped = false;   // set once stop() has been invoked
    /**
     * Volatile so isPaused() and stop() can read it without the lock. Writes only happen under
     * muxerLock.
     */
    private volatile boolean paused  = false;   // pause/resume
    /**
     * Set exactly once, so a second start() fails even if the first one threw. stop() also uses it
     * to see whether anything was ever started.
     */
    private final AtomicBoolean startCalled = new AtomicBoolean(false);

    // Optional consumer of per-frame "muxer handed off" callbacks.
    // Volatile so the codec drain thread sees the latest setFrameListener()
    // write without holding muxerLock.
    private volatile FrameListener frameListener;

    // Diagnostic state surfaced via getFinalizeFailure(): muxer.stop()
    // throws, muxer start failures and non-transient codec errors are
    // recorded here so the worker can report a probably unplayable file.
    private final FinalizeFailure finalizeFailure = new FinalizeFailure();

    // Counts MediaMuxer.writeSampleData() failures caught on the drain
    // thread, so a failing write doesn't escape the drain callback.
    private final FrameWriteFailures frameWriteFailures = new FrameWriteFailures();

    /**
     * Allocates nothing; every codec resource is created in start().
     */
    public MediaCodecMp4Sink(String engineId) {
        this.engineId = engineId;
    }

    /**
     * The single start is claimed before any work is done. Any throwable from startInternal()
     * triggers cleanup and is rethrown unchanged.
     */
    @Override
    public void start(CameraEngine.VideoOutputFormat format, android.util.Size size,
                      int frameRate, File outFile) throws Exception {
        if (!startCalled.compareAndSet(false, true)) {
            throw new IllegalStateException(engineId + ": start() called twice");
        }
        try {
            startInternal(size, frameRate, outFile);
        } catch (Exception | Error e) {
            // start() can't be retried and stop() won't tear down a failed
            // start, so release whatever startInternal() allocated here.
            abortFailedStart(e);
            throw e;
        }
    }

    /**
     * Tears down whatever startInternal() managed to allocate before it
     * threw. Every teardown step runs inside its own try/catch so a
     * secondary failure is attached to the original exception as a
     * suppressed exception instead of masking it.
     */
    private void abortFailedStart(Throwable createFailure) {
        // Mark stopped so a later stop() is a no-op.
        synchronized (muxerLock) {
            stopped = true;
        }
        // The encoder is released before the muxer, so it stops producing output buffers for a
        // muxer that is about to go away.
        releaseEncoder();
        synchronized (muxerLock) {
            MediaMuxer m = muxer;
            muxer = null; // don't leave a finalized muxer for a future stop() to re-stop
            if (m != null) {
                // muxerStarted is set by the drain thread, which is why it is read here under
                // muxerLock before stop() is called.
                if (muxerStarted) {
                    try {
                        m.stop();
                    } catch (RuntimeException | Error e1) {
                        createFailure.addSuppressed(e1);
                    }
                    muxerStarted = false;
                }
                try {
                    m.release();
                } catch (RuntimeException | Error e1) {
                    createFailure.addSuppressed(e1);
                }
            }
        }
        // quitSafely lets already-queued callbacks run first. Those callbacks see no started
        // muxer and write nothing.
        HandlerThread dt = drainThread;
        drainThread = null;
        if (dt != null) {
            dt.quitSafely();
        }
    }

    /**
     * The order matters. The drain thread must exist before the encoder is configured with its
     * handler. The input Surface is created after configure and before encoder.start(). The muxer
     * must exist before encoder.start(), because the first format callback adds the track to it.
     */
    private void startInternal(android.util.Size size, int frameRate, File outFile) throws Exception {
        Logger.info(LOG_TAG, engineId + ": Configuring encoder " + size.getWidth() + "×" + size.getHeight() +
                " @ " + frameRate + " fps");

        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, size.getWidth(), size.getHeight());
        format.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        // Surface input.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        // Codec callbacks run on a dedicated thread — we never drain on the
        // caller (camera) thread. Handler bound to the drain thread's looper.
        drainThread = new HandlerThread(engineId + "_codec_drain");
        drainThread.start();
        // Every callback posted here runs on one looper, so DrainCallback methods never run
        // concurrently with each other.
        Handler drainHandler = new Handler(drainThread.getLooper());

        // Created before the encoder so EOS and onError callbacks always find a latch.
        eosLatch = new CountDownLatch(1);
        encoder = AvcEncoderFactory.createConfigured(
                LOG_TAG, format, new DrainCallback(), drainHandler);
        encoderInputSurface = encoder.createInputSurface();

        // Constructing the muxer opens the output path at once, before any frame arrives. Its
        // track is only added later.
        muxer = new MediaMuxer(outFile.getAbsolutePath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        // From here the encoder consumes frames drawn on the Surface, and output callbacks begin
        // on the drain thread.
        encoder.start();
        Logger.info(LOG_TAG, engineId + ": Encoder started, awaiting frames on input Surface");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Pause / Resume — mark paused; the drain callback skips writeSampleData
    // while paused so no frames hit disk. Muxer stays started throughout.
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void pause() {
        // Taking muxerLock lets a write already in progress finish first. The encoder keeps
        // running while paused and samples keep their original timestamps, so the pause shows up
        // as a jump in presentation time.
        synchronized (muxerLock) {
            if (paused) return;
            paused = true;
            Logger.info(LOG_TAG, engineId + ": MediaCodecMp4Sink paused");
        }
    }

    @Override
    public void resume() {
        // Takes effect from the next output buffer the drain thread handles.
        synchronized (muxerLock) {
            if (!paused) return;
            paused = false;
            Logger.info(LOG_TAG, engineId + ": MediaCodecMp4Sink resumed");
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean reportsWrittenFrames() {
        // True because the drain callback reports each sample the muxer actually accepted through
        // the FrameListener.
        return true;
    }

    @Override
    public void setFrameListener(FrameListener listener) {
        // May change at any time. The drain thread reads the field once per written frame, so a
        // frame in flight may still go to the previous listener.
        this.frameListener = listener;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Stop — signal EOS, wait for the drain thread to confirm, then stop
    // muxer and release encoder. Idempotent.
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void stop() throws Exception {
        if (!startCalled.get()) {
            // start() was never called — nothing to tear down.
            return;
        }

        if (paused) {
            // Resume first so frames drained until EOS are written again.
            resume();
        }

        // The check and the set happen together under muxerLock, so exactly one stop() call
        // proceeds past this point.
        boolean alreadyStopped;
        synchronized (muxerLock) {
            alreadyStopped = stopped;
            stopped = true;
        }
        if (alreadyStopped) {
            Logger.info(LOG_TAG, engineId + ": stop() called again — no-op");
            return;
        }

        Logger.info(LOG_TAG, engineId + ": Stopping encoder…");

        // Copied to a local because releaseEncoder() clears the field.
        MediaCodec localEncoder = encoder;
        if (localEncoder != null) {
            try {
                // With Surface input, end of stream is signalled on the codec itself. The encoder
                // then delivers a final buffer flagged END_OF_STREAM to the drain callback.
                localEncoder.signalEndOfInputStream();
            } catch (IllegalStateException e) {
                Logger.warning(LOG_TAG, engineId + ": signalEndOfInputStream failed: " + e.getMessage());
                eosLatch.countDown(); // don't block shutdown
            }

            CountDownLatch latch = eosLatch;
            if (latch != null) {
                try {
                    // Returns false after 3,000 ms if neither EOS nor onError arrived. Shutdown
                    // continues in both cases.
                    if (!latch.await(EOS_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        Logger.warning(LOG_TAG, engineId + ": EOS wait timed out after " +
                                EOS_TIMEOUT_MS + "ms");
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller but still tears everything down.
                    Thread.currentThread().interrupt();
                    Logger.warning(LOG_TAG, engineId + ": interrupted while waiting for EOS");
                }
            }
        }

        // The drain thread may already have finalized the muxer on EOS;
        // stopMuxerIfStarted() is idempotent under muxerLock.
        stopMuxerIfStarted();
        // Stopping the codec ends its callbacks before the drain thread is asked to quit.
        releaseEncoder();

        HandlerThread dt = drainThread;
        if (dt != null) {
            dt.quitSafely();
            drainThread = null;
            try {
                // Waits at most 2,000 ms for the looper to exit. stop() returns either way.
                dt.join(2_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        Logger.info(LOG_TAG, engineId + ": Stopped");
    }

    // Stops (if started) and releases the muxer under muxerLock.
    // Idempotent: a second caller (stop() vs. drain-thread EOS handler)
    // sees muxer == null and no-ops, so stop-return never races a
    // muxer.stop() issued from the drain thread.
    private void stopMuxerIfStarted() {
        synchronized (muxerLock) {
            MediaMuxer m = muxer;
            if (m != null) {
                if (muxerStarted) {
                    try {
                        m.stop();
                    } catch (Exception e) {
                        Logger.error(LOG_TAG, engineId + ": muxer.stop() threw: " + e.getMessage());
                        // Recorded for getFinalizeFailure(). The release below still runs.
                        finalizeFailure.record("muxer.stop() threw", e);
                    }
                    muxerStarted = false;
                }
                try {
                    m.release();
                } catch (Exception e) {
                    Logger.warning(LOG_TAG, engineId + ": muxer.release() threw: " + e.getMessage());
                }
                // Clearing the field under the lock is what makes a later caller, whether stop()
                // or the drain thread, skip everything.
                muxer = null;
            }
        }
    }

    /**
     * Both fields are taken and cleared before anything is released, so a repeated call from
     * abortFailedStart() or stop() does nothing. Each step has its own try, so a failing stop()
     * still releases the codec and the Surface.
     */
    private void releaseEncoder() {
        MediaCodec c = encoder;
        encoder = null;
        Surface s = encoderInputSurface;
        encoderInputSurface = null;
        if (c != null) {
            try { c.stop(); } catch (Exception e) {
                Logger.warning(LOG_TAG, engineId + ": encoder.stop() threw: " + e.getMessage());
            }
            try { c.release(); } catch (Exception e) {
                Logger.warning(LOG_TAG, engineId + ": encoder.release() threw: " + e.getMessage());
            }
        }
        // The input Surface is released separately from the codec that created it.
        if (s != null) {
            try { s.release(); } catch (Exception e) {
                Logger.warning(LOG_TAG, engineId + ": input surface release threw: " + e.getMessage());
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // OutputSink accessors
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public Surface getInputSurface() {
        // The encoder's input Surface; the encoder drains it via MediaCodec
        // callbacks and muxes into MP4.
        return encoderInputSurface;
    }

    @Override
    public void onCameraSessionStarted() {
        // No-op for MediaCodec — encoder is started in start().
    }

    /**
     * This sink writes only a video track, so GPMF samples are discarded.
     */
    @Override
    public void onGpmfSample(byte[] gpmfPayload, long sampleDurationUs) {
        // No-op.
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Drain callback — body runs on the HandlerThread looper.
    // ─────────────────────────────────────────────────────────────────────────

    private final class DrainCallback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // Surface input never hands us input buffers; nothing to do.
        }

        /**
         * Runs once per encoded buffer, in order, on the drain thread. The buffer is returned with
         * releaseOutputBuffer on both the normal and the error path, because the codec cannot
         * reuse buffers that are never returned.
         */
        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            try {
                // Flags form a bit set. A final buffer can carry EOS with size 0: it skips the
                // write below but still triggers finalization.
                boolean isEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Long.MIN_VALUE means nothing was written. It is replaced only after
                // writeSampleData returns.
                long writtenPtsUs = Long.MIN_VALUE; // MediaMuxer expects microseconds
                // Failure details are copied out of the locked block so logging happens after
                // muxerLock is released.
                long writeFailureCount = 0L;
                Exception writeFailure = null;

                synchronized (muxerLock) {
                    // Skip sample data on config (already embedded via MediaFormat),
                    // while paused (drop whole frame),
                    // or once the muxer has been finalized (muxerStarted cleared —
                    // never write beyond EOS).
                    if (!isConfig && info.size > 0 && muxerStarted && !paused) {
                        // Fetched only when the frame will be written. A null buffer is skipped
                        // and released as usual.
                        ByteBuffer out = codec.getOutputBuffer(index);
                        if (out != null) {
                            try {
                                muxer.writeSampleData(muxerTrack, out, info);
                                writtenPtsUs = info.presentationTimeUs;
                            } catch (Exception e) {
                                // muxerStarted stays true, so later samples
                                // are still attempted.
                                writeFailureCount = frameWriteFailures.recordAndGetLogNumber();
                                writeFailure = e;
                            }
                        }
                    }
                }

                // Log outside muxerLock.
                if (writeFailureCount > 0L) {
                    Logger.error(LOG_TAG, engineId + ": "
                            + FrameWriteFailures.describe(writeFailureCount, writeFailure));
                }

                // render is false because the data goes to the muxer, not a display. The buffer is
                // returned before the listener runs, so a slow listener does not hold a codec
                // buffer.
                codec.releaseOutputBuffer(index, false);

                // Fire the listener only for frames the muxer actually wrote.
                if (writtenPtsUs != Long.MIN_VALUE) {
                    FrameListener l = frameListener;
                    if (l != null) {
                        try {
                            // Runs on the drain thread. A RuntimeException from the listener is
                            // logged and draining continues.
                            l.onVideoFrameWritten(writtenPtsUs);
                        } catch (RuntimeException e) {
                            Logger.warning(LOG_TAG, engineId + ": frame listener failed: " + e.getMessage());
                        }
                    }
                }

                if (isEos) {
                    // Finalise the muxer on the drain thread, before
                    // countDown() unblocks stop().
                    stopMuxerIfStarted();
                    if (eosLatch != null) eosLatch.countDown();
                    Logger.info(LOG_TAG, engineId + ": EOS received — muxer finalize attempted");
                }
            } catch (Exception e) {
                // The extra release is wrapped because the buffer may already have been returned
                // above.
                Logger.error(LOG_TAG, engineId + ": Drain error: " + e.getMessage());
                try { codec.releaseOutputBuffer(index, false); } catch (Exception ignored) {}
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Logger.error(LOG_TAG, engineId + ": Codec error: " + e.getMessage());
            // Transient errors are only logged. Other errors release the latch, so a waiting
            // stop() returns at once rather than after 3,000 ms.
            if (!e.isTransient()) {
                finalizeFailure.record("codec error", e);
                if (eosLatch != null && eosLatch.getCount() > 0) {
                    eosLatch.countDown();
                }
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            // The encoder reports its output format before the first sample, so the track is added
            // and the muxer started here. The guard turns a second format change, or one after
            // teardown cleared the muxer, into a no-op.
            synchronized (muxerLock) {
                if (muxer == null || muxerStarted) return;
                try {
                    muxerTrack = muxer.addTrack(format);
                    muxer.start();
                    muxerStarted = true;
                    Logger.info(LOG_TAG, engineId + ": Muxer started (track=" + muxerTrack + ")");
                } catch (Exception e) {
                    Logger.error(LOG_TAG, engineId + ": muxer start failed: " + e.getMessage());
                    // muxerStarted stays false, so every later sample is dropped and finalization
                    // only releases the muxer.
                    finalizeFailure.record("muxer.start() failed", e);
                }
            }
        }
    }

    @Override
    public String getFinalizeFailure() {
        return finalizeFailure.get();
    }

    @Override
    public long getFailedFrameWrites() {
        // Counts every caught writeSampleData failure, including those that were not logged.
        return frameWriteFailures.get();
    }
}
