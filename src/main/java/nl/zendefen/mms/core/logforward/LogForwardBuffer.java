/*
 * Collects log lines in a bounded deque and hands them out one batch at a time, with at most one
 * batch awaiting acknowledgement. push filters each line by level, rate and size and gives it a
 * rising sequence number. take moves up to BATCH_LINES of the oldest lines into the in-flight
 * list. ack clears that list; failed, an ack timeout seen by take, or a disconnect through
 * setConnected puts it back at the head through requeue. take returns nothing until onRegistered
 * has switched the state to On while connected. The drop counter travels with each batch and
 * returns to the buffer when that batch is requeued.
 */
package nl.zendefen.mms.core.logforward;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A buffer + state machine that decides which captured log records get forwarded
 * to the server and keeps the delivery state. It has no network or logger dependency and
 * no clock: {@link #push} is given the timestamp, and {@link #take} is given "now".
 *
 * <p>While the state is <b>Pending</b> lines are buffered with a smaller cap
 * ({@link #MAX_BUFFER_PENDING}); once {@link #onRegistered} turns forwarding on the cap is
 * {@link #MAX_BUFFER}; when the state is <b>Off</b> {@link #push} drops everything.
 *
 * <p>All public methods are synchronized on the instance. Work per {@code push} is bounded
 * and small: level filter, field length caps, a rate check, a ring-buffer add.
 */
public class LogForwardBuffer {

  /**
   * Pending buffers while waiting for the register reply, On is the only state in which take hands
   * out batches, and Off makes push reject every line.
   */
  public enum State { Pending, On, Off }

  /** Per-register forwarding policy from configuration. */
  public enum Mode { Auto, On, Off }

  /**
   * The caps count lines, not characters; at MAX_LINE_CHARS of 4000 a full On buffer can hold up
   * to 5000 × 4000 characters of text.
   */
  public static final int MAX_BUFFER = 5000;       // hard ring cap once On (drop oldest)
  public static final int MAX_BUFFER_PENDING = 2000; // cap while Pending (drop oldest)
  /**
   * Upper bound on lines per Batch; take sends fewer when fewer are buffered.
   */
  public static final int BATCH_LINES = 200;
  public static final int MAX_LINE_CHARS = 4000;
  /**
   * Counted per whole second of the timestamps passed to push, not per second of wall-clock time.
   */
  public static final int MAX_LINES_PER_S = 50;
  /**
   * take requeues a batch only when strictly more than this many milliseconds have passed, so an
   * age of exactly 15000 ms still waits.
   */
  public static final long ACK_TIMEOUT_MS = 15000;

  /** One buffered log line. */
  public static final class Line {
    public final long tsMillis;
    public final String level;
    public final String text;
    public final String src;
    /**
     * Assigned in push order; lines evicted by the cap leave gaps, while lines rejected by the
     * level or rate checks never get a number.
     */
    public final long seq;
    Line(long tsMillis, String level, String text, String src, long seq) {
      this.tsMillis = tsMillis; this.level = level; this.text = text; this.src = src; this.seq = seq;
    }
  }

  /** A batch handed out by {@link #take} for sending. */
  public static final class Batch {
    /**
     * Comes from batchCounter and starts at 1, because 0 is reserved to mean that nothing is in
     * flight.
     */
    public final long id;
    public final long firstSeq;
    /**
     * Number of lines lost since the previous batch was taken, including any count restored by
     * requeue.
     */
    public final long dropped;
    /**
     * take passes a copy here, so a caller that changes this list does not alter the in-flight
     * list that requeue restores.
     */
    public final java.util.List<Line> lines;
    Batch(long id, long firstSeq, long dropped, java.util.List<Line> lines) {
      this.id = id; this.firstSeq = firstSeq; this.dropped = dropped; this.lines = lines;
    }
  }

  /** Map a case-insensitive {@code logforward_level} name to a Log level int (lower = more severe). */
  public static int levelFromName(String name, int dflt) {
    // Null and blank names become "" and fall to the default; for example " Warning " becomes
    // "warning" and maps to 2, and level 1 is never returned.
    String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    switch (n) {
      case "error": case "err": case "fatal": case "critical": return 0; // ERROR
      case "warn": case "warning": case "fixme": return 2;               // WARN
      case "info": return 3;                                             // INFO
      case "debug": case "debuginfo": return 4;                          // DEBUG
      case "trace": case "debugtrace": return 5;                         // TRACE
      default: return dflt;
    }
  }

  /** Parse a {@code logforward_enable} value; unknown values fall back to {@link Mode#Auto}. */
  public static Mode modeFromName(String name) {
    String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    switch (n) {
      // Unrecognised words such as "yes" are not matched here and fall to Auto.
      case "on": case "true": case "1": case "force": return Mode.On;
      case "off": case "false": case "0": return Mode.Off;
      default: return Mode.Auto;
    }
  }

  /** Levels: ERROR=0, WARN/FIXME=2, INFO=3, DEBUG/DEBUGINFO=4, TRACE/DEBUGTRACE=5. */
  public static String levelWord(int level) {
    // Negative levels also map to "error", level 1 maps to "warn", and every level from 4 up,
    // including TRACE, maps to "debug".
    if (level <= 0) return "error";
    if (level <= 2) return "warn";
    if (level == 3) return "info";
    return "debug";
  }

  private final Mode mode;
  // ownMinLevel < 0 means no local level is configured.
  private final int ownMinLevel;

  private State state;
  private int minLevel;   // effective level filter; adopted from register_ok when ownMinLevel < 0

  // Local, bounded intake.
  private final ArrayDeque<Line> buf = new ArrayDeque<>();
  /**
   * Never reset, even when onRegistered or close clears the buffer, so numbers keep rising across
   * Off/On cycles.
   */
  private long nextSeq = 0;
  /**
   * Counts rate-limited and evicted lines since the last take; take hands it to the batch, and it
   * is zeroed when forwarding turns Off.
   */
  private long dropped = 0;

  // Rate limiter state (lines per whole second).
  private long curSec = Long.MIN_VALUE;
  private int inSec = 0;

  // Delivery state.
  private boolean connected = false;
  private boolean closed = false;
  private List<Line> inflight = new ArrayList<>();
  /**
   * Zero means no batch is in flight; take, ack and failed all decide by this value.
   */
  private long inflightId = 0;
  private long inflightAt = 0; // ms timestamp when inflight was taken
  /**
   * Kept so that requeue can add this count back to dropped and the next batch reports it again.
   */
  private long inflightDropped = 0;
  private long batchCounter = 0;

  /**
   * @param mode              the {@code logforward_enable} policy from configuration
   * @param ownMinLevelOrNone our Log level, or a negative value when no local level is set
   */
  public LogForwardBuffer(Mode mode, int ownMinLevelOrNone) {
    this.mode = mode;
    this.ownMinLevel = ownMinLevelOrNone;
    // With no local level the filter starts at INFO (3) until onRegistered may adopt the server's
    // level.
    this.minLevel = ownMinLevelOrNone < 0 ? 3 : ownMinLevelOrNone;
    // Auto and On both begin Pending, so lines are buffered before the register reply arrives.
    this.state = (mode == Mode.Off) ? State.Off : State.Pending;
  }

  /**
   * Offer a log line to the buffer. Cheap and bounded. Nothing is captured while the state
   * is Off or after {@link #close}. Returns {@code true} if the line was buffered.
   */
  public synchronized boolean push(int level, long tsMillis, String src, String msg) {
    // Off / closed: capture nothing (and never touch per-line state).
    if (state == State.Off || closed) return false;

    // Larger numbers are less severe, so with minLevel 3 a DEBUG line (4) is rejected here; such
    // lines count neither toward the rate limit nor toward dropped.
    if (level > minLevel) return false;

    // Rate limit: count lines per whole second; over MAX_LINES_PER_S, drop the line.
    long sec = Math.floorDiv(tsMillis, 1000L);
    // Only a change of second resets the count, so timestamps that alternate between two seconds
    // reset it on every switch.
    if (sec != curSec) { curSec = sec; inSec = 0; }
    // For example, the 51st accepted-level line within one second is counted in dropped and
    // rejected.
    if (inSec >= MAX_LINES_PER_S) { dropped++; return false; }
    inSec++;

    String text = msg == null ? "" : msg;
    // Long text is cut to its first 4000 chars rather than rejected, and a null message becomes
    // empty.
    if (text.length() > MAX_LINE_CHARS) text = text.substring(0, MAX_LINE_CHARS);
    String source = src == null ? "" : (src.length() > 64 ? src.substring(0, 64) : src);

    // Only the level word is stored, so 4 and 5 both arrive as "debug".
    buf.addLast(new Line(tsMillis, levelWord(level), text, source, nextSeq++));

    // Bounded: drop oldest beyond the cap (larger once On, smaller while Pending).
    int cap = state == State.On ? MAX_BUFFER : MAX_BUFFER_PENDING;
    while (buf.size() > cap) { buf.pollFirst(); dropped++; }
    return true;
  }

  /**
   * Called when the register reply arrives. Returns whether forwarding turned on.
   * {@code serverOk} = server enabled and broadcasting debug; {@code autoAllow} = site auto gate;
   * {@code serverLevel} = server min level.
   */
  public synchronized boolean onRegistered(boolean serverOk, boolean autoAllow, String serverLevel) {
    // Set even when forwarding turns Off, since a reply proves the link is up.
    connected = true;
    // Example: mode Auto with serverOk true but autoAllow false gives Off, while mode On with the
    // same inputs gives On.
    final boolean on = (mode != Mode.Off) && serverOk && (autoAllow || mode == Mode.On);
    if (on) {
      state = State.On;
      // Adopt the server level only if we have no local level; else stay local.
      if (ownMinLevel < 0) minLevel = levelFromName(serverLevel, 3);
      return true;
    } else {
      // The in-flight batch is discarded, not requeued; Off lasts until a disconnect returns the
      // state to Pending.
      state = State.Off;
      buf.clear();
      inflight = new ArrayList<>();
      inflightId = 0;
      dropped = 0;
      return false;
    }
  }

  /** Report network reachability. Disconnect re-queues the in-flight batch and returns an Off state to Pending unless the mode is Off. */
  public synchronized void setConnected(boolean c) {
    this.connected = c;
    if (!c) {
      // Requeued lines go back ahead of any newer lines, keeping sequence order in the buffer.
      requeue();
      // Mode Off never leaves Off.
      if (state == State.Off && mode != Mode.Off) {
        // Buffer again until the next onRegistered decides.
        state = State.Pending;
      }
    }
  }

  /**
   * Pop the next batch to send. Also re-queues a stalled in-flight batch if its ack hasn't
   * arrived within {@link #ACK_TIMEOUT_MS}. Returns {@code null} when nothing should be sent
   * (off, disconnected, a batch still in flight, or the buffer is empty).
   */
  public synchronized Batch take(long nowMillis) {
    // Checked before the send conditions, so a stalled batch returns to the buffer even while
    // nothing can be sent; example: taken at 1000, take(16001) sees an age of 15001 and requeues
    // it, then may hand the same lines out again under a new id.
    if (inflightId != 0 && (nowMillis - inflightAt) > ACK_TIMEOUT_MS) {
      // No ack in time: put the batch back.
      requeue();
    }
    if (closed || state != State.On || !connected || inflightId != 0 || buf.isEmpty()) {
      return null;
    }
    // The buffer is non-empty here, so n is at least 1 and lines.get(0) below always exists.
    int n = Math.min(BATCH_LINES, buf.size());
    List<Line> lines = new ArrayList<>(n);
    for (int i = 0; i < n; i++) lines.add(buf.pollFirst());
    inflight = lines;
    inflightId = ++batchCounter;
    inflightAt = nowMillis;
    // Snapshot of the count handed out, so a requeue can restore it.
    inflightDropped = dropped;
    dropped = 0; // reported with this batch
    return new Batch(inflightId, lines.get(0).seq, inflightDropped, new ArrayList<>(lines));
  }

  /** Ack for a batch. {@code reset=true} = stop forwarding and discard the buffer. */
  public synchronized void ack(long id, boolean reset) {
    if (id == 0 || id != inflightId) return; // stale ack for an already-requeued batch
    inflight = new ArrayList<>();
    inflightId = 0;
    inflightDropped = 0;
    // reset also drops every buffered line; a later disconnect returns the state to Pending unless
    // the mode is Off.
    if (reset) {
      state = State.Off;
      buf.clear();
      dropped = 0;
    }
  }

  /** A batch failed without an ack: put it back at the head of the buffer. */
  public synchronized void failed(long id) {
    // Same id check as ack, so a failure reported for an already-requeued or acknowledged batch
    // does nothing.
    if (id != 0 && id == inflightId) requeue();
  }

  /** Stop everything and release memory. */
  public synchronized void close() {
    // closed is never cleared, so push and take refuse for good; the state itself is left as it
    // was.
    closed = true;
    buf.clear();
    inflight = new ArrayList<>();
    inflightId = 0;
  }

  public synchronized State getState() { return state; }
  public synchronized int buffered() { return buf.size(); }
  public synchronized int getMinLevel() { return minLevel; }

  // Move the in-flight batch back to the head of the buffer (preserving order) and clear
  // the in-flight state. Callers hold the instance lock.
  private void requeue() {
    if (!inflight.isEmpty()) {
      // Walking backwards with addFirst keeps the order: in-flight [a, b, c] adds c, then b, then
      // a, so the buffer starts a, b, c.
      for (int i = inflight.size() - 1; i >= 0; i--) buf.addFirst(inflight.get(i));
      dropped += inflightDropped;
    }
    inflight = new ArrayList<>();
    inflightId = 0;
    inflightDropped = 0;
  }
}
