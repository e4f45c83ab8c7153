package com.quabevel.pro.threading.core;

import com.quabevel.pro.threading.api.ContextProvider;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Decorates task bodies with registered {@link ContextProvider}s and runs them. */
public class ThreadContextManager {

  /** What the task does, so the manager knows whether it occupies a core. */
  public enum Workload {
    /** Waits on I/O — does not take a permit from the pool. */
    IO,
    /** Occupies a core — takes a permit from the pool. */
    CPU,
  }

  private final Set<ContextProvider> providers;
  private final Semaphore cores;
  /**
   * Marks a thread that currently holds a permit, so a nested invokeAll on it can lend that permit
   * out while it waits.
   */
  private final ThreadLocal<Boolean> holdingCore = new ThreadLocal<>();

  @Inject
  public ThreadContextManager(Set<ContextProvider> providers) {
    this(providers, Runtime.getRuntime().availableProcessors());
  }

  ThreadContextManager(Set<ContextProvider> providers, int cores) {
    // Copied, so later changes to the injected set do not change how tasks are wrapped.
    this.providers = Set.copyOf(providers);
    // A zero or negative count still yields one permit, so CPU tasks can run. Fairness hands out
    // permits in the order tasks asked for them.
    this.cores = new Semaphore(Math.max(1, cores), true);
  }

  /**
   * Each provider wraps the result of the previous one, so the last provider iterated ends up
   * outermost. The copied set has no fixed iteration order.
   */
  public Runnable wrap(Runnable task) {
    var wrapped = task;
    for (var provider : providers) {
      wrapped = provider.wrap(wrapped);
    }
    return wrapped;
  }

  /** Starts a fire-and-forget task on a fresh virtual thread. */
  public void run(Runnable task) {
    Thread.ofVirtual().start(wrap(task));
  }

  public void run(ExecutorService executor, Runnable task) {
    executor.execute(wrap(task));
  }

  /** Runs a result-bearing task on a fresh virtual thread and returns its future. */
  public <T> CompletableFuture<T> submit(Supplier<T> task) {
    // Every Throwable is caught, so the future completes once the task has run. If the executor
    // refuses the task, the exception reaches the caller instead.
    CompletableFuture<T> future = new CompletableFuture<>();
    run(
        () -> {
          try {
            future.complete(task.get());
          } catch (Throwable t) {
            future.completeExceptionally(t);
          }
        });
    return future;
  }

  public <T> CompletableFuture<T> submit(ExecutorService executor, Supplier<T> task) {
    CompletableFuture<T> future = new CompletableFuture<>();
    run(
        executor,
        () -> {
          try {
            future.complete(task.get());
          } catch (Throwable t) {
            future.completeExceptionally(t);
          }
        });
    return future;
  }

  /** All tasks are treated as I/O work. */
  public <T> List<T> invokeAll(List<? extends Callable<T>> tasks) {
    return invokeAll(tasks, Workload.IO);
  }

  /**
   * Runs all tasks and collects their results, propagating the first failure — but only after
   * <em>every</em> task has finished. Without that, the caller would resume (and likely return or
   * report a problem) while the other tasks are still running.
   */
  public <T> List<T> invokeAll(List<? extends Callable<T>> tasks, Workload workload) {
    return invokeAll(tasks, workload, () -> false);
  }

  /** As above, with a cancellation check consulted before a task starts running. */
  public <T> List<T> invokeAll(
      List<? extends Callable<T>> tasks, Workload workload, BooleanSupplier cancelled) {
    List<CompletableFuture<T>> futures = new ArrayList<>();
    for (Callable<T> task : tasks) {
      // Each task gets its own virtual thread. The permit and the cancellation check are applied
      // inside that thread, not here.
      futures.add(submit(() -> bounded(workload, cancelled, task)));
    }

    List<T> results = new ArrayList<>();
    RuntimeException failure = null;
    // A caller that holds a core gives it back while it waits, so nested CPU tasks can run.
    boolean lent = Boolean.TRUE.equals(holdingCore.get());
    if (lent) {
      cores.release();
    }
    try {
      for (CompletableFuture<T> future : futures) {
        try {
          results.add(future.join());
        } catch (CompletionException | CancellationException e) {
          // Keeps the first failure in list order, not in time order. Joining goes on so that
          // every task has finished before anything is thrown.
          failure = (failure != null) ? failure : e;
        }
      }
    } finally {
      if (lent) {
        // Takes the permit back before returning, because the enclosing bounded call releases
        // exactly one in its finally block.
        cores.acquireUninterruptibly();
      }
    }
    if (failure == null) {
      // Results are in task order. An empty task list gives an empty list.
      return Collections.unmodifiableList(results);
    }

    // Unwraps so the caller sees the task's own exception. A checked exception is wrapped again in
    // a CompletionException.
    Throwable cause =
        (failure instanceof CompletionException && failure.getCause() != null)
            ? failure.getCause()
            : failure;
    if (cause instanceof Error error) {
      throw error;
    }
    throw (cause instanceof RuntimeException re) ? re : new CompletionException(cause);
  }

  /**
   * A CPU task holds one permit for its whole run. An interrupt while waiting restores the flag
   * and is reported as cancellation.
   */
  private <T> T bounded(Workload workload, BooleanSupplier cancelled, Callable<T> task) {
    boolean takesCore = workload == Workload.CPU;
    if (takesCore) {
      try {
        cores.acquire();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new CancellationException("interrupted while waiting for a core");
      }
      holdingCore.set(true);
    }
    try {
      // Checked after the permit is taken, so a task that queued for a core is checked just before
      // it starts.
      if (cancelled.getAsBoolean()) {
        throw new CancellationException("cancelled before it started");
      }
      return task.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new CompletionException(e);
    } finally {
      if (takesCore) {
        // Cleared before the permit is released, so the thread never claims a permit it has
        // already given back.
        holdingCore.remove();
        cores.release();
      }
    }
  }
}
