/*
 * Keeps one lazily created singleton that maps each GPS kind string to a channel holding the
 * latest fix and a list of observers. Publishers store a fix and then call the observers on their
 * own thread. Consumers get a source view over the same channel, so polling and subscribing work
 * before or after the first publish. Channels are created on first use and never removed.
 */
package nl.zendefen.multicam.telemetry;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide bus of {@link TelemetrySource}s keyed by GPS kind.
 * <p>
 * <b>Publishers</b> call {@link #publish(String, GpsFix)} on every fix - the
 * registry replaces the channel's <em>latest</em> value and dispatches to any
 * {@link TelemetrySource.GpsFixObserver} subscribed on that channel.
 * <p>
 * <b>Consumers</b> call {@link #source(String)} to obtain a polling +
 * subscribing handle on any kind - including kinds that don't yet have a
 * publisher. The source is always non-null; its {@code latestFix()} returns
 * {@link GpsFix#ZERO} until something is published.
 */
public final class TelemetryRegistry {

  /**
   * Volatile so the double-checked locking in getInstance never hands out a partly built registry.
   */
  private static volatile TelemetryRegistry INSTANCE;

  private TelemetryRegistry() {}

  public static TelemetryRegistry getInstance() {
    TelemetryRegistry local = INSTANCE;
    if (local == null) {
      synchronized (TelemetryRegistry.class) {
        local = INSTANCE;
        if (local == null) {
          local = new TelemetryRegistry();
          INSTANCE = local;
        }
      }
    }
    return local;
  }

  /** A pair of a latest fix and the list of subscribers for a given kind. */
  private static final class Channel {
    final AtomicReference<GpsFix> latest = new AtomicReference<>(GpsFix.ZERO);
    final CopyOnWriteArrayList<TelemetrySource.GpsFixObserver> observers =
            new CopyOnWriteArrayList<>();
  }

  private final ConcurrentHashMap<String, Channel> channels = new ConcurrentHashMap<>();

  /** Creates the channel on first access; idempotent. */
  private Channel getOrCreateChannel(String gpsKind) {
    // Two threads may both build a Channel here; putIfAbsent keeps exactly one, and the loser uses
    // the winner's so both share the same latest value and observers.
    Channel ch = channels.get(gpsKind);
    if (ch == null) {
      ch = new Channel();
      Channel existing = channels.putIfAbsent(gpsKind, ch);
      if (existing != null) ch = existing;
    }
    return ch;
  }

  /**
   * Records {@code fix} as the latest value on the channel for {@code gpsKind}
   * and dispatches to all observers currently subscribed to that channel.
   * The method is a no-op if either argument is null.
   */
  public void publish(String gpsKind, GpsFix fix) {
    if (gpsKind == null || fix == null) return;
    Channel ch = getOrCreateChannel(gpsKind);
    // The fix is stored before dispatch, so an observer that polls latestFix during its callback
    // sees this fix or a newer one.
    ch.latest.set(fix);
    // Iterates a snapshot of the CopyOnWriteArrayList, so an observer added or removed during
    // dispatch does not affect this pass.
    for (TelemetrySource.GpsFixObserver o : ch.observers) {
      try {
        o.onFix(fix);
      } catch (Exception ignored) {
        // one failing observer must not stop delivery to the others
      }
    }
  }

  /**
   * Returns a {@link TelemetrySource} handle for the channel identified by
   * {@code gpsKind}. The handle is always non-null.
   */
  public TelemetrySource source(final String gpsKind) {
    // A null gpsKind makes ConcurrentHashMap throw NullPointerException here, unlike publish,
    // which ignores it.
    final Channel ch = getOrCreateChannel(gpsKind);
    return new TelemetrySource() {
      @Override public GpsFix latestFix() {
        GpsFix f = ch.latest.get();
        return f != null ? f : GpsFix.ZERO;
      }
      @Override public AutoCloseable subscribe(GpsFixObserver obs) {
        if (obs == null) throw new NullPointerException("observer");
        ch.observers.add(obs);
        // Closing removes one equal entry, so an observer subscribed twice must close both handles
        // to stop all delivery.
        return () -> ch.observers.remove(obs);
      }
    };
  }
}
