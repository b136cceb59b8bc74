/*
 * Reads battery charge level and charging source from the sticky battery-changed broadcast. It
 * calls registerReceiver with a null receiver, which only returns the last broadcast intent.
 * getSnapshot takes the level and the source from one intent, and the percentage and source
 * getters delegate to it. isCharging reads its own intent, so its answer can come from a different
 * broadcast than a snapshot taken just before.
 */
package nl.zendefen.multicam.workers.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads battery info from the Android BatteryManager.
 */
public class BatteryMonitor {

    /**
     * Immutable pair; a percentage of -1 means unknown.
     */
    public static final class Snapshot {
        public final int percentage;
        public final String chargingSource;

        private Snapshot(int percentage, String chargingSource) {
            this.percentage = percentage;
            this.chargingSource = chargingSource;
        }
    }

    private final Context appContext;

    public BatteryMonitor(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Capture one coherent battery sample. The capacity and charging source
     * always describe the same sticky ACTION_BATTERY_CHANGED intent.
     */
    public Snapshot getSnapshot() {
        Intent intent = appContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            // Without a sticky intent, the result is unknown level and "Not charging".
            return new Snapshot(-1, "Not charging");
        }

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level is scaled to a percentage and truncated, e.g. level 45 of scale 50 gives 90; a
        // negative level or a scale of 0 or less gives -1.
        int percentage = level >= 0 && scale > 0 ? (int) ((level / (float) scale) * 100) : -1;

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        String source = "Not charging";
        // A full battery counts as charging, so its plug type is still reported.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Plug types other than AC, USB or wireless leave "Not charging" even while the status
            // says charging.
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                source = "AC";
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                source = "USB";
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                source = "Wireless";
            }
        }
        return new Snapshot(percentage, source);
    }

    /**
     * Get current battery percentage (0-100), or -1 if unknown.
     */
    public int getBatteryPercentage() {
        return getSnapshot().percentage;
    }

    /**
     * @return true if the device is currently charging.
     */
    public boolean isCharging() {
        // Reads a fresh intent instead of using getSnapshot, so status and source are not
        // guaranteed to match.
        Intent intent = appContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) return false;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Get charging source string.
     * @return "AC", "USB", "Wireless", or "Not charging"
     */
    public String getChargingSource() {
        return getSnapshot().chargingSource;
    }
}
