package com.quabevel.core.lineage.api;

import com.pivovarit.function.ThrowingSupplier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

/**
 * Attributes a lineage expansion's time to the phases inside it, and to the backend calls those phases made.
 *
 * <p>Held per thread, so the places a call is made never pass a collector: they go through {@link #measure}, and with no trace open that
 * simply runs the call.
 */
public final class LineageTrace implements AutoCloseable {
  
  /**
   * One current trace per thread. A trace opened on one thread measures nothing run on another.
   */
  private static final ThreadLocal<LineageTrace> CURRENT = new ThreadLocal<>();


  private final LongSupplier statements;

  @Nullable
  private final LineageTrace outer;

  /**
   * Nanosecond time, used only for differences, never as a clock reading.
   */
  private final long openedAt;

  private final long statementsAtOpen;

  /**
   * Phases and calls are kept apart. A call measured inside a phase counts in both, so their times
   * overlap rather than add up.
   */
  private final Map<String, Tally> phases = new LinkedHashMap<>();

  private final Map<String, Tally> calls = new LinkedHashMap<>();


  private LineageTrace(final LongSupplier statements, @Nullable final LineageTrace outer) {

    this.statements = statements;
    this.outer = outer;
    openedAt = System.nanoTime();
    // The counter is sampled at open, so statements() counts only from here.
    statementsAtOpen = statements.getAsLong();
  }


  /**
   * Starts measuring this thread, nesting under whatever was measuring it.
   *
   * <p>Nested, not overwritten: closing this trace restores the one it replaced.
   *
   * @param statements the counter consulted before and after each call is timed, so a call is attributed the statements it spent.
   */
  public static LineageTrace open(final LongSupplier statements) {

    // The trace that was current becomes the outer one, restored on close. Traces must be closed
    // in reverse order of opening, as try-with-resources does.
    final LineageTrace trace = new LineageTrace(statements, CURRENT.get());

    CURRENT.set(trace);

    return trace;
  }

  /**
   * Times {@code call} under this thread's trace, or just runs it when no trace is open.
   */
  public static <T, E extends Exception> T measure(final String name, final ThrowingSupplier<T, E> call) throws E {

    final LineageTrace trace = CURRENT.get();

    // Calls count only toward the innermost open trace, never its outer ones.
    return trace == null ? call.get() : trace.time(trace.calls, name, call);
  }


  /**
   * Times {@code phase}, keeping its value.
   */
  public <T, E extends Exception> T phase(final String name, final ThrowingSupplier<T, E> phase) throws E {
    return time(phases, name, phase);
  }

  /**
   * Times {@code phase}.
   */
  public void phase(final String name, final Runnable phase) {

    time(phases, name, () -> {
      phase.run();
      return null;
    });
  }

  /**
   * The phases that ran, in order.
   */
  public List<Measure> phases() {
    return measures(phases);
  }

  /**
   * The calls that were measured while this trace was current, in order.
   */
  public List<Measure> calls() {
    return measures(calls);
  }

  /**
   * The statements executed between opening the trace and now — every one, whether or not a call had been measured to explain it.
   */
  public long statements() {
    return statements.getAsLong() - statementsAtOpen;
  }


  /**
   * Restores whatever this trace replaced, returning the thread to measuring exactly what it measured before the trace opened.
   */
  @Override
  public void close() {

    if (outer == null) {
      // Removed rather than set to null, so a pooled thread keeps no entry once the outermost
      // trace closes.
      CURRENT.remove();
    }
    else {
      CURRENT.set(outer);
    }
  }

  /**
   * The trace as one log line.
   */
  @Override
  public String toString() {

    // For example: "250 ms, 12 sql | phases: seed 200 ms 10 sql | calls: load 3x 150 ms 9 sql".
    return "%d ms, %d sql | phases: %s | calls: %s".formatted(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - openedAt), statements(),
        joined(phases(), false), joined(calls(), true));
  }


  private <T, E extends Exception> T time(final Map<String, Tally> tallies, final String name, final ThrowingSupplier<T, E> call) throws E {

    final long start = System.nanoTime();
    final long statementsBefore = statements.getAsLong();

    try {
      return call.get();
    }
    finally {
      // Recorded in finally, so a call that throws is still counted. Calls with the same name add
      // into one tally.
      tallies.computeIfAbsent(name, key -> new Tally()).add(System.nanoTime() - start, statements.getAsLong() - statementsBefore);
    }
  }

  private static List<Measure> measures(final Map<String, Tally> tallies) {

    // Insertion order, so the first-run name comes first.
    return tallies.entrySet().stream().map(entry -> new Measure(entry.getKey(), entry.getValue().count, entry.getValue().nanos,
        entry.getValue().statements)).toList();
  }

  private static String joined(final List<Measure> measures, final boolean counted) {

    if (measures.isEmpty()) {
      return "none";
    }

    final StringJoiner joined = new StringJoiner("; ");

    for (final Measure measure : measures) {

      final StringBuilder text = new StringBuilder(measure.name());

      // Calls always show their count. A phase shows it only when it ran more than once.
      if (counted || measure.count() > 1) {
        text.append(' ').append(measure.count()).append('x');
      }

      text.append(' ').append(measure.millis()).append(" ms");

      // Zero statements are left out of the line.
      if (measure.statements() > 0) {
        text.append(' ').append(measure.statements()).append(" sql");
      }

      joined.add(text);
    }

    return joined.toString();
  }


  /**
   * How often one named phase or call ran, the time it took in total, and the statements executed underneath it.
   */
  public record Measure(String name, int count, long nanos, long statements) {

    /**
     * The time, in milliseconds.
     */
    public long millis() {
      // Truncates: 1,999,999 ns is 1 ms.
      return TimeUnit.NANOSECONDS.toMillis(nanos);
    }
  }


  /**
   * Not synchronized. The trace is only ever used from the thread that opened it.
   */
  private static final class Tally {
    
    private int count;

    private long nanos;

    private long statements;

    private void add(final long nanos, final long statements) {

      count++;
      this.nanos += nanos;
      this.statements += statements;
    }
  }
}
