/*
 * Keeps the system clock aligned with UTC using NMEA ZDA messages delivered through a GPS worker's
 * observable. setWorker registers this object as observer and enables it, and each notify call
 * records the current clock offset. While enabled and not yet in sync, a ZDA either sets the
 * system time, when the clock drifts past a threshold, or counts as a validation. Once
 * min_validations validations accumulate without an intervening correction, isSync becomes true
 * and later ZDAs only update the offset. reset, disable and the "zdasync" action restart or stop
 * this cycle, and Callbacks report each stage.
 */
package nl.zendefen.mms.gpsworker.timesync;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import nl.zendefen.core.API;
import nl.zendefen.core.Logger;
import nl.zendefen.core.collections.IReadOnlyIndexedCollection;
import nl.zendefen.core.framework.observable.IObserver;
import nl.zendefen.core.nmea.messages.ZDAMessage;
import nl.zendefen.core.platform.IAppApi;
import nl.zendefen.core.platform.IPlatform;
import nl.zendefen.core.platform.ISystemTimeApi;
import nl.zendefen.core.serial.RingPinNotifierBase;
import nl.zendefen.mms.core.IAction;
import nl.zendefen.mms.core.protocol.datastructures.Telemetry;
import nl.zendefen.mms.core.protocol.enums.ActionDataFormat;
import nl.zendefen.mms.core.protocol.enums.ActionType;
import nl.zendefen.mms.core.protocol.enums.SystemStatus;
import nl.zendefen.mms.gpsworker.worker.base.GPSWorkerBase;

/**
 * A utility class to update the system clock based on received ZDA NMEA messages.
 * Can be used to sync the system time with UTC using GPS.
 */
public class ZDATimeUpdater implements IObserver<ZDAMessage> {
    private static final String logtag = "ZDATimeUpdater";
    private final ISystemTimeApi systime_provider;
    private final IAppApi app_provider;
    /**
     * Seed for the elapsed-time check: the most recent ZDA whose seconds of day had no fraction.
     * It is null until one arrives and after every correction or clearState.
     */
    private ZDAMessage first_tos_zda;
    private int num_validations = 0;
    /**
     * Validations needed before isSync turns true; with TOS-only checking this means at least this
     * many TOS ZDAs without a correction in between.
     */
    private int min_validations = 30;
    /**
     * Used both as seconds for the elapsed-time check and, multiplied by 1000, as milliseconds for
     * the absolute clock check.
     */
    private double max_time_diff_secs = 0.3d;
    private boolean validate_tos_only = true; // only validate using ZDA messages that occur exactly on TOS
    /**
     * Starts false; setWorker with a non-null worker or reset turns it on, and disable turns it
     * off. Offsets are still tracked while it is false.
     */
    private boolean enabled = false;
    private GPSWorkerBase associatedWorker;
    /**
     * Registration handle from the worker's ZDA observable; closing it unsubscribes this instance.
     */
    private AutoCloseable obsreg;

    // For telemetry/user info
    private int num_adjustments_made = 0;
    private int num_zdas_seen = 0;
    /**
     * Signed system-minus-ZDA offset of the latest ZDA; it stays -1 until the first message
     * arrives.
     */
    private long last_clock_diff_millis = -1;

    private final List<IAction> mms_actions = new ArrayList<>();
    private Callbacks callbacks;
    /**
     * Throws without a platform or its time and app APIs. It announces a start to callbacks but
     * leaves enabled false, so nothing is validated until setWorker or reset.
     */
    public ZDATimeUpdater(Callbacks callbacks) {
        IPlatform platform = API.getPlatform();
        if(platform == null) {
            throw new RuntimeException("Could not obtain the required platform API for the ZDATimeUpdater!");
        }

        this.systime_provider = Objects.requireNonNull(platform.getSystemTimeApi());
        this.app_provider = Objects.requireNonNull(platform.getAppApi());
        this.callbacks = callbacks;

        setupMMSActions();

        if(callbacks != null)
            callbacks.onTimeSynchronizationStarted();
    }

    /**
     * Clears state of this instance, as if it was first created. Will continue validating if it was already doing that.
     */
    public void reset() {
        // Because clearing comes before enabling, a reset also re-enables an updater that disable
        // had stopped, and every telemetry counter, including adjustments and ZDAs seen, starts
        // over from zero.
        clearState();

        if(callbacks != null)
            callbacks.onTimeSynchronizationReset();

        enabled = true;

        if(callbacks != null)
            callbacks.onTimeSynchronizationStarted();
    }

    private void setupMMSActions() {
        mms_actions.add(new IAction() {
            @Override
            public String getId() {
                return "zdasync";
            }

            @Override
            public String getDescription() {
                return "Restart ZDA Time sync";
            }

            @Override
            public void execute(IReadOnlyIndexedCollection<String, Object> data) {
                // The action ignores its data and restarts validation through reset.
                reset();
            }

            @Override
            public String getDisplayName() {
                return "Restart ZDA Time sync";
            }

            @Override
            public ActionType getType() {
                return ActionType.Default;
            }

            @Override
            public ActionDataFormat getFormat() {
                return null;
            }

            @Override
            public String[] getAllowedUploadExtensions() {
                return new String[0];
            }

            @Override
            public boolean getShouldConfirm() {
                return false;
            }

        });
    }

    /**
     * Detaches from the currently attached worker
     * @throws Exception
     */
    public void detachFromWorker() throws Exception {
        // Only closes and disables when a registration exists; any failure is logged and
        // swallowed, so setWorker still goes on to attach the new worker.
        try {
            if(obsreg != null) {
                obsreg.close();
                disable();
            }
        }
        catch (Exception e) {
            Logger.error(logtag, "Got exception while detaching ZDATimeUpdater from active GPS worker! " + e.toString());
        }
    }

    /**
     * Sets the worker to use as a ZDA message source. Detaches from the current worker and registers with the new one.
     * It's not necessary to call it internally, e.g. do not call this function in an effort to reset state. Only call it to replace the worker, if the current one was shut down.
     * Passing in the same worker does NOT reset validations!
     * @param worker
     */
    public void setWorker(GPSWorkerBase worker) throws Exception {
        // Returning early keeps validations and the seed intact when the same worker is passed
        // again.
        if(worker == associatedWorker)
            return;  // Nothing to do

        detachFromWorker();
        this.associatedWorker = worker;
        // Passing null detaches and leaves the updater disabled.
        enabled = worker != null;

        if(worker != null) {
            obsreg = worker.data_sources.observable_src_zda.registerObserverCloseable(this);
        }
    }

    /**
     * Disables this time updater. It won't attempt to update clocks.
     */
    public void disable() {
        // The early return keeps the stopped callback from firing twice when already disabled.
        if(!enabled)
            return;

        enabled = false;
        clearState();

        if(callbacks != null)
            callbacks.onTimeSynchronizationStopped();
    }

    /**
     * Advances the ZDA time by the nanoTime elapsed since the message was created, estimating UTC
     * now, and stores system time minus that. Example: a ZDA stamped 12:00:00.000 and created 40
     * ms ago gives 12:00:00.040; a system clock reading 12:00:00.140 stores +100.
     */
    private void updateLastClockDiffMillis(ZDAMessage zda) {
        Date zda_date = zda.toDateTime();
        long system_millis = System.currentTimeMillis();

        // Calculate system's offset by substracting receival time delta
        long timesystem_delta_nanos = System.nanoTime() - zda.getMessageCreationTimeArbitraryNanos();

        // Check how much clock differs from ZDA
        long zda_millis = zda_date.getTime() + (timesystem_delta_nanos / 1_000_000);
        last_clock_diff_millis = system_millis - zda_millis;
    }

    @Override
    public void notify(ZDAMessage zda_in) {
        // Counted and the offset updated before the enabled and sync checks, so a disabled or
        // already synced updater still reports ZDAs seen and clock difference.
        num_zdas_seen++;

        try {
            updateLastClockDiffMillis(zda_in);

            if (!enabled)
                return;

            // After sync, messages no longer drive corrections or validations; reset or setWorker
            // with another worker is needed to start checking again.
            if (isSync())
                return;

            double tos_secs = zda_in.getSecondsOfDay();

            // Check if ZDA message is at TOS
            double frac_secs_of_day = tos_secs - (long) tos_secs;
            // Exact floating-point comparison: 3600.0 seconds of day gives fraction 0 and becomes
            // the new seed, while 3600.5 gives 0.5 and keeps the previous seed.
            if (frac_secs_of_day == 0) {
                // ZDA occurred right on TOS, use it as a seed
                first_tos_zda = zda_in;
            }

            if (first_tos_zda == null)
                return; // No TOS ZDA received yet, can't validate

            // Calculate the difference
            double system_delta_millis = zda_in.getMessageCreationTimeSystemMillis() - first_tos_zda.getMessageCreationTimeSystemMillis();
            double system_delta_seconds = system_delta_millis * 0.001d;

            if (system_delta_millis < 0)
                Logger.error(logtag, "Got negative system time delta. Is something else messing with our system clock?");

            // Compare elapsed system time with elapsed ZDA time since the seed
            double time_diff_secs = Math.abs(system_delta_seconds - (tos_secs - first_tos_zda.getSecondsOfDay()));

            // Check if we're more than a specific number of seconds off
            Date zda_date = zda_in.toDateTime();
            long timesystem_delta_nanos = System.nanoTime() - zda_in.getMessageCreationTimeArbitraryNanos();

            long zda_millis = zda_date.getTime() + (timesystem_delta_nanos / 1_000_000);
            long clock_millis = System.currentTimeMillis();
            // Same extrapolation as updateLastClockDiffMillis, taken as an absolute value; for
            // example a 450 ms offset exceeds the default 300 ms and forces a correction.
            long clock_diff_millis = Math.abs(zda_millis - clock_millis);

            // - clock_diff_millis only makes sense while running online
            // - time_diff_secs should be ok in offline sense, as it calculates the expected system time delta between ZDAs instead of measuring elapsed system time
            boolean apply_time = false;
            String reason = "";
            if(clock_diff_millis > max_time_diff_secs * 1000) {
                apply_time = true;
                reason += "\n - the values of both clocks differ " + clock_diff_millis + " millis, which is more than " + max_time_diff_secs + " seconds";
            }

            if(time_diff_secs > max_time_diff_secs) {
                apply_time = true;
                reason += "\n - the time elapsed on both clocks differ " + time_diff_secs + ", which is more than " + max_time_diff_secs + " seconds";
            }

            // A correction is checked before the TOS filter, so a non-TOS ZDA can still reset the
            // clock, but with validate_tos_only set only TOS ZDAs count as validations. A
            // correction drops all earlier validations and the seed, since they were measured
            // against the old clock.
            if (apply_time) {
                // Reset validation state
                num_validations = 0;
                first_tos_zda = null;

                Logger.debug(logtag, "Updating system time because: " + reason);

                Date date = zda_in.toDateTime();
                Logger.debug(logtag, "Setting clock from ZDA stamp: " + date.toString());

                // Parse result
                long millis = date.getTime();
                // Splits the ZDA stamp into whole seconds and a nanosecond remainder: 12345 ms
                // gives 12 s and 345000000 ns; the nanoTime elapsed since message creation, say 20
                // ms, is then added to give 365000000 ns.
                long full_seconds = millis / 1000L;
                long nanos_remainder = (millis % 1000L) * 1_000_000L;

                // Adjust for time it took to receive the ZDA
                nanos_remainder += (System.nanoTime() - zda_in.getMessageCreationTimeArbitraryNanos());

                // Apply time
                systime_provider.setSystemTime(full_seconds, nanos_remainder);
                int num_updates = ++num_adjustments_made;

                if(callbacks != null)
                    callbacks.onSystemClockUpdate(num_updates, full_seconds, nanos_remainder);
            }

            else if (validate_tos_only && !(frac_secs_of_day == 0)) {
                // TOS-only ZDAs require fractional seconds to be 0
                return;
            }

            else {
                // Successful validation of system time instead of correction, register as positive validation
                int num = ++num_validations;

                if(callbacks != null)
                    callbacks.onProgressUpdate(num, min_validations);

                // Check if we've validated enough to conclude that our time is up-to-date
                if (num_validations >= min_validations) {
                    Logger.info(logtag, "System clock seems to be in sync with GPS");

                    // On completion the user is told, the worker's ring pin notifier is asked to
                    // stop and callbacks hear that sync finished; later ZDAs return early at
                    // isSync.
                    associatedWorker.sendUserInfoDialog("ZDA time clock validation complete!", true);

                    // Make sure we stop the ringpin notifier on the next update if it was running
                    final RingPinNotifierBase ring_pin = associatedWorker.getRingPinNotifier();
                    if (ring_pin != null) {
                        Logger.debug(logtag, "Signaling ring pin notifier to stop");
                        ring_pin.stop();
                    }

                    if(callbacks != null)
                        callbacks.onTimeSynchronizationFinished();
                } else {
                    associatedWorker.sendUserInfoDialog("ZDA time clock validations: " + Integer.toString(num_validations) + "/" + Integer.toString(min_validations), false);
                }
            }
        }
        catch (ParseException | IllegalArgumentException e) {
            // Parse problems from the ZDA date conversion go only to callbacks, without logging,
            // while other failures are reported as critical telemetry and logged.
            if(callbacks != null)
                callbacks.onParseError(e);
        }
        catch (Exception e) {
            associatedWorker.scheduleTelemetryMessage(SystemStatus.Critical, "Encountered error while performing ZDA time synchronization! " + e.toString());
            Logger.error(logtag, "Got exception while handling ZDA message in ZDATimeUpdater! " + e.toString());
        }
    }

    /**
     * End of the ZDA stream leaves enabled and all counters as they are.
     */
    @Override
    public void notifyDone() {
        // Don't actually disable here
    }

    /**
     * Returns available MMS actions for this object
     * @return Available actions
     */
    public IAction[] getMMSActions() {
        return mms_actions.toArray(new IAction[0]);
    }

    /**
     * Puts available MMS telemetry in provided collection
     */
    public void getMMSTelemetry(Telemetry out, String namespace) {
        Objects.requireNonNull(out);

        out.addEntry("Timesync successes", String.format(Locale.ENGLISH, "%d/%d", num_validations, min_validations), namespace);
        // Same condition as isSync.
        out.addEntry("Timesync complete", num_validations >= min_validations, namespace);
        out.addEntry("Adjustments made", Integer.toString(num_adjustments_made), namespace);
        out.addEntry("ZDAs seen", Integer.toString(num_zdas_seen), namespace);
        out.addEntry("Clock difference", Long.toString(last_clock_diff_millis), namespace);
    }

    /**
     * Resets internal state so it can be run again to validate time
     */
    private void clearState() {
        // Zeroes the telemetry counters as well as validation progress, but leaves enabled and
        // last_clock_diff_millis untouched.
        num_validations = 0;
        num_zdas_seen = 0;
        num_adjustments_made = 0;
        first_tos_zda = null;
    }

    /**
     * @return How many times the MC's own clock has been validated using the incoming stream of ZDA messages
     */
    public int getCurrentValidationCount() {
        return num_validations;
    }

    /**
     * @return Whether or not this class is currently attempting to validate incoming ZDA messages and updating its clock
     */
    public boolean getIsEnabled() {
        return enabled;
    }

    /**
     * @return Returns the maximum time deviation in seconds allowed by this instance for incoming ZDA messages, before starting a resync action
     */
    public double getMaxTimeDeviationSeconds() {
        return max_time_diff_secs;
    }

    /**
     * @return Retrieves the minimal number of validations required before it considers its internal time to be in sync
     */
    public int getMinimalValidationCount() {
        return min_validations;
    }

    /**
     * @return Retrieves the total number of ZDA messages seen by this updater
     */
    public int getNumberOfZDAMessagesSeen() {
        return num_zdas_seen;
    }

    /**
     * @return Returns whether or not this instance is waiting for ZDA messages at the right tick-over-seconds instant
     */
    public boolean getValidateOnTOSOnly() {
        return validate_tos_only;
    }

    /**
     * @return Retrieves whether or not the internal time is assumed to be in sync
     */
    public boolean isSync() {
        return num_validations >= min_validations;
    }

    /**
     * Sets the maximum time deviation this object allows in normal mode before resetting its internal time.
     * @param max_time_diff_secs
     */
    public void setMaxTimeDeviationSeconds(double max_time_diff_secs) {
        this.max_time_diff_secs = max_time_diff_secs;
    }

    /**
     * Sets the minimum number of validation that should be measured before this object will stop calibrating.
     * @param min_validations
     */
    public void setMinimalValidationCount(int min_validations) {
        // Setting this at or below the current count makes isSync true at once.
        this.min_validations = min_validations;
    }

    /**
     * Sets whether or not this updater only cares about ZDA messages at TOS instances
     * @param tos_only
     */
    public void setValidateOnTOSOnly(boolean tos_only) {
        this.validate_tos_only = tos_only;
    }

    /**
     * Lifecycle and progress notifications; every call site checks callbacks for null, so a null
     * passed to the constructor turns them all off.
     */
    public interface Callbacks {
        void onTimeSynchronizationStarted();
        void onTimeSynchronizationStopped();
        void onTimeSynchronizationReset();
        void onTimeSynchronizationFinished();
        void onProgressUpdate(int num_validations, int min_validations);
        void onSystemClockUpdate(int nr_adjustments_made, long mstamp_seconds, long mstamp_remainder_nanos);
        void onParseError(Exception e);
    }
}
