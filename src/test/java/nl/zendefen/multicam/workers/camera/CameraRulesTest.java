/*
 * Tests of the rules a camera recording rests on: frame-rate plan, decimation schedule, focus
 * plan and rotation.
 */
package nl.zendefen.multicam.workers.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The plain rules a camera recording rests on: frame-rate plan, decimation, focus, rotation. */
public class CameraRulesTest {

    @Test
    public void frameRatePlanPicksDirectDecimatedOrNearestRate() {
        // A rate list that repeats 30 still gives a direct match, so the plan neither decimates
        // nor adjusts.
        FrameRatePlan direct = FrameRatePlan.create(30, Arrays.asList(30, 15, 30));
        assertEquals(30, direct.outputFps);
        assertFalse(direct.decimated || direct.adjusted);

        // Below the camera's lowest rate: the camera streams at 15, one frame per 200 ms is kept.
        FrameRatePlan low = FrameRatePlan.create(5, Arrays.asList(15, 30));
        // 5 fps is below the lowest offered rate (15), so the plan decimates. It keeps the camera
        // at 15 and sets the output to the requested 5.
        assertTrue(low.decimated);
        assertEquals(5, low.outputFps);
        assertEquals(15, low.cameraFps);
        // The interval is one second over the output rate: 1_000_000_000 / 5 = 200_000_000 ns.
        assertEquals(200_000_000L, low.decimationIntervalNanos());

        // 24 is not offered but lies above the lowest rate, so the nearest rate is taken instead
        // of decimating: |24-30| = 6 beats |24-15| = 9, giving 30.
        FrameRatePlan nearest = FrameRatePlan.create(24, Arrays.asList(15, 30));
        assertEquals(30, nearest.outputFps);
        assertTrue(nearest.adjusted && !nearest.decimated);
        // A request of 0 with no rate list at all still yields 30 fps.
        assertEquals(30, FrameRatePlan.create(0, null).outputFps);
        // The selectable rates are sorted, without duplicates, and include the rates below the
        // camera's lowest that decimation can reach.
        assertEquals(Arrays.asList(1, 2, 5, 10, 15, 30), FrameRatePlan.selectableRates(Arrays.asList(30, 15)));
        // At 1 fps the bitrate comes out at the floor value MIN_BITRATE.
        assertEquals(FrameRatePlan.MIN_BITRATE, FrameRatePlan.videoBitrate(1));
        assertArrayEquals(new int[]{10, 15, 30}, FrameRatePlan.encoderRateHints(10));
    }

    @Test
    public void decimationCapturesOneFramePerSlotAndDropsOverrunSlots() {
        // The slots are 100 units apart and the first is due at 1000. The "nanos" values here are
        // small numbers chosen only for the test.
        DecimationSchedule schedule = new DecimationSchedule(100, 1000);
        AtomicInteger captures = new AtomicInteger();
        DecimationTicker.Capturer ok = () -> {
            captures.incrementAndGet();
            return DecimationTicker.Outcome.OK;
        };

        // Without a session the ticker only asks to wait NO_SESSION_WAIT_MS and captures nothing.
        assertEquals(DecimationTicker.NO_SESSION_WAIT_MS, DecimationTicker.step(schedule, 5000, false, ok).delayMs);
        // At 999 the first slot (1000) is not yet due, so there is no outcome and the capturer is
        // not called.
        assertNull(DecimationTicker.step(schedule, 999, true, ok).outcome);
        assertEquals(0, captures.get());
        // An overdue slot is captured once; the slots it overran are dropped, not bursted.
        assertEquals(DecimationTicker.Outcome.OK, DecimationTicker.step(schedule, 1350, true, ok).outcome);
        assertEquals(1, captures.get());
        // At 1350 the slots at 1000, 1100, 1200 and 1300 are overdue. One frame is captured, the
        // other three count as skipped, and the next slot is 1400.
        assertEquals(1400, schedule.getNextDueNanos());
        assertEquals(3, schedule.getSkippedSlots());
        DecimationTicker.Step fatal = DecimationTicker.step(schedule, 1400, true,
                () -> DecimationTicker.Outcome.FATAL_FAILURE);
        // A FATAL_FAILURE from the capturer makes the step ask the caller to stop.
        assertTrue(fatal.stop);
    }

    @Test
    public void focusPlanChoosesTheDistanceOrDegrades() {
        int[] offAndAuto = {FocusMath.AF_MODE_OFF, FocusMath.AF_MODE_AUTO};
        // Hyperfocal is clamped to the lens's closest focus; infinity is 0 dpt.
        FocusMath.Plan hyper = FocusMath.plan(" Hyperfocal ", 10f, 12f, offAndAuto);
        assertTrue(hyper.manual);
        assertEquals(10f, hyper.distanceDpt, 0f);
        assertEquals(0f, FocusMath.plan("infinity", 10f, 0.5f, offAndAuto).distanceDpt, 0f);

        // Without AF_MODE_OFF no manual distance can be set, so the plan locks focus at start with
        // a scan.
        FocusMath.Plan noOff = FocusMath.plan("infinity", 10f, 0.5f, new int[]{FocusMath.AF_MODE_AUTO});
        assertEquals(FocusMath.MODE_LOCK_AT_START, noOff.effectiveMode);
        assertTrue(noOff.lockScan);
        // A closest-focus value of 0, or a missing hyperfocal value, leaves nothing to set
        // manually, so focus stays continuous.
        assertEquals(FocusMath.MODE_CONTINUOUS, FocusMath.plan("infinity", 0f, null, offAndAuto).effectiveMode);
        assertEquals(FocusMath.MODE_CONTINUOUS, FocusMath.plan("hyperfocal", 10f, null, offAndAuto).effectiveMode);
        assertEquals(FocusMath.MODE_CONTINUOUS, FocusMath.plan("bogus", 10f, 1f, offAndAuto).requestedMode);

        // A distance the camera does not report back within tolerance falls back to a lock scan.
        assertEquals(FocusMath.Verdict.HONOURED, FocusMath.verify(2.15f, 0, 2.0f, 1));
        // A 2.5 vs 2.0 mismatch is still pending at count 14 and becomes NOT_HONOURED at 15. A
        // 0.15 gap is within tolerance.
        assertEquals(FocusMath.Verdict.PENDING, FocusMath.verify(2.5f, 0, 2.0f, 14));
        assertEquals(FocusMath.Verdict.NOT_HONOURED, FocusMath.verify(2.5f, 0, 2.0f, 15));
        assertEquals(FocusMath.MODE_LOCK_AT_START, FocusMath.fallbackToLock(hyper, offAndAuto).effectiveMode);
    }

    @Test
    public void rotationCombinesSensorFacingAndDeviceOrientation() {
        // Hysteresis: 55 degrees keeps portrait, 65 turns to 90; lying flat keeps the previous value.
        assertEquals(0, RotationMath.quantize(-9.8f * (float) Math.sin(Math.toRadians(55)),
                9.8f * (float) Math.cos(Math.toRadians(55)), 0f, 0));
        assertEquals(90, RotationMath.quantize(-9.8f * (float) Math.sin(Math.toRadians(65)),
                9.8f * (float) Math.cos(Math.toRadians(65)), 0f, 0));
        // With gravity mostly on z the device is lying flat, so the previous value of 270 is
        // returned unchanged.
        assertEquals(270, RotationMath.quantize(0.1f, 0.1f, 9.8f, 270));

        RotationMath.Result back = RotationMath.resolve(90, false, "auto", 90, false);
        // For the back camera the sensor and device angles add: 90 + 90 = 180.
        assertEquals(180, back.rotationDegrees);
        assertEquals(RotationMath.SOURCE_AUTO, back.source);
        // For the front camera the device angle is subtracted: 270 - 90 = 180.
        assertEquals(180, RotationMath.resolve(270, true, null, 90, false).rotationDegrees);
        RotationMath.Result override = RotationMath.resolve(90, false, " Landscape-Left ", 0, false);
        // The override name is matched after trimming and ignoring case, and it wins over the
        // device angle.
        assertEquals(0, override.rotationDegrees);
        assertEquals(RotationMath.SOURCE_OVERRIDE, override.source);
        assertEquals(RotationMath.SOURCE_FALLBACK_DEFAULT, RotationMath.resolve(90, false, null, RotationMath.UNKNOWN, false).source);
        assertEquals(RotationMath.SOURCE_FALLBACK_FLAT, RotationMath.resolve(90, false, null, 0, true).source);
        // The external angle is reduced modulo 360: 450 gives 90.
        assertEquals(90, RotationMath.resolveExternal(450, "auto").rotationDegrees);
    }
}
