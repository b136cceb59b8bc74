/*
 * Holds telemetry samples that arrive before a GoProMuxSink has written its first video frame,
 * each with its capture time, until the clock anchor exists; drain() then maps them all onto the
 * video PTS clock and hands them back in PTS order, emptying the buffer. Not synchronized: the
 * sink calls it under its muxer lock.
 */
package nl.zendefen.multicam.telemetry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class GpmfEarlyFixBuffer<T> {

  /** One sample mapped onto the video clock. */
  public static final class Mapped<T> {
    public final T fix;
    public final long ptsUs;
    public final long capturedNs;
    public final boolean zero;

    public Mapped(T fix, long ptsUs, long capturedNs, boolean zero) {
      this.fix = fix;
      this.ptsUs = ptsUs;
      this.capturedNs = capturedNs;
      this.zero = zero;
    }
  }

  /** Held samples; ptsUs stays 0 until drain maps them. */
  private final List<Mapped<T>> held = new ArrayList<>();

  public void add(T fix, long capturedNs, boolean zero) {
    held.add(new Mapped<>(fix, 0L, capturedNs, zero));
  }

  /** Maps every held sample through {@code anchor}; returns a mutable list ordered by PTS. */
  public List<Mapped<T>> drain(GpmfClockAnchor anchor) {
    List<Mapped<T>> out = new ArrayList<>(held.size());
    for (Mapped<T> m : held) {
      out.add(new Mapped<>(m.fix, anchor.toVideoPtsUs(m.capturedNs), m.capturedNs, m.zero));
    }
    held.clear();
    // List.sort is stable, so samples with equal PTS keep their arrival order.
    out.sort(Comparator.comparingLong(m -> m.ptsUs));
    return out;
  }
}
