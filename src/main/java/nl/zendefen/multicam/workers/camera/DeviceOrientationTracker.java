/*
 * Feeds gravity or accelerometer readings into RotationMath and keeps the result as an immutable
 * State that is replaced whole on every reading. start and stop register and unregister the
 * listener under the object's lock. Events arrive on the handler passed to start, which is the
 * only writer of state. Readers on any thread therefore see either the old or the new State, never
 * orientation and flatness from different readings.
 */
package nl.zendefen.multicam.workers.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

/**
 * Device-orientation tracker.
 *
 * <p>Listens to {@link Sensor#TYPE_GRAVITY} (falling back to {@link Sensor#TYPE_ACCELEROMETER})
 * at {@link SensorManager#SENSOR_DELAY_NORMAL}, quantizes the orientation with
 * {@link RotationMath#quantize} and tracks whether the device lies flat with
 * {@link RotationMath#isFlat}.
 *
 * <p>Callbacks arrive on the caller-supplied {@link Handler} and the current state is published
 * via {@code volatile}, so {@link #getState()} can be read on any thread.
 */
final class DeviceOrientationTracker implements SensorEventListener {

    /** Immutable snapshot of the most recent tracked orientation. */
    static final class State {
        final int orientation;   // quantized orientation, -1 until the first reading
        final boolean flat;      // device lying flat
        State(int orientation, boolean flat) {
            this.orientation = orientation;
            this.flat = flat;
        }
    }

    private final SensorManager sensorManager;
    private boolean registered;
    /**
     * Until the first reading, getState reports the device as flat.
     */
    private volatile State state = new State(-1, true);

    DeviceOrientationTracker(Context context) {
        // Keeps only a service obtained from the application context, so the caller's own context
        // is not retained. A null result makes start and stop do nothing.
        this.sensorManager = (SensorManager) context.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Register the listener, delivering on {@code workerHandler}. Does nothing if already
     * registered or no sensor is available (the default state then stays in place).
     */
    synchronized void start(Handler workerHandler) {
        if (registered || sensorManager == null) return;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensor == null) return;
        // Stores registerListener's result, so if registration fails, a later start call tries
        // again.
        registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, workerHandler);
    }

    synchronized void stop() {
        if (!registered || sensorManager == null) return;
        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
        registered = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] v = event.values;
        // Events with fewer than three values are ignored and leave the previous State in place.
        if (v == null || v.length < 3) return;
        State prev = state;
        // The previous quantized orientation goes into quantize together with the three axis
        // values, so each new orientation can depend on the last one.
        state = new State(RotationMath.quantize(v[0], v[1], v[2], prev.orientation), RotationMath.isFlat(v[0], v[1], v[2]));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // No action needed for orientation tracking.
    }

    State getState() {
        return state;
    }
}
