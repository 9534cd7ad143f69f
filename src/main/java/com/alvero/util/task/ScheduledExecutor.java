package com.alvero.util.task;

import com.alvero.util.Exceptions;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suppressed errors are reported in callback.
 */
public final class ScheduledExecutor extends ScheduledThreadPoolExecutor {
  /**
   * Read when a task is scheduled, not when it runs, so changing it later does not affect tasks
   * already scheduled.
   */
  private @Nullable Consumer<Throwable> errorHandler;

  public ScheduledExecutor(int corePoolSize) {
    super(corePoolSize);
  }

  public ScheduledExecutor(final int corePoolSize, final @NotNull ThreadFactory factory) {
    super(corePoolSize, factory);
  }

  /**
   * Wraps {@code command} so that any exception is passed to the error handler.
   *
   * @see ScheduledThreadPoolExecutor#schedule(Runnable, long, TimeUnit)
   */
  @Override
  public @NotNull ScheduledFuture<?> schedule(
      final @NotNull Runnable command, final long delay, final @NotNull TimeUnit unit) {
    // The wrapper is what the pool stores, so the returned future refers to the wrapped task.
    return super.schedule(wrapRunnable(command), delay, unit);
  }

  /**
   * Wraps {@code callable} so that any exception is passed to the error handler.
   *
   * @see ScheduledThreadPoolExecutor#schedule(Callable, long, TimeUnit)
   */
  @Override
  public @NotNull <V> ScheduledFuture<V> schedule(
      final @NotNull Callable<V> callable, final long delay, final @NotNull TimeUnit unit) {
    return super.schedule(wrapCallable(callable), delay, unit);
  }

  /**
   * Wraps {@code command} so that any exception is passed to the error handler.
   *
   * @see ScheduledThreadPoolExecutor#scheduleAtFixedRate(Runnable, long, long, TimeUnit)
   */
  @Override
  public @NotNull ScheduledFuture<?> scheduleAtFixedRate(
      final @NotNull Runnable command,
      final long initialDelay,
      final long period,
      final @NotNull TimeUnit unit) {
    // The exception is rethrown after the handler runs, so a failing periodic task stops
    // repeating, as for the plain pool, and its future completes exceptionally.
    return super.scheduleAtFixedRate(wrapRunnable(command), initialDelay, period, unit);
  }

  /**
   * Wraps {@code command} so that any exception is passed to the error handler.
   *
   * @see ScheduledThreadPoolExecutor#scheduleWithFixedDelay(Runnable, long, long, TimeUnit)
   */
  @Override
  public @NotNull ScheduledFuture<?> scheduleWithFixedDelay(
      final @NotNull Runnable command,
      final long initialDelay,
      final long delay,
      final @NotNull TimeUnit unit) {
    return super.scheduleWithFixedDelay(wrapRunnable(command), initialDelay, delay, unit);
  }

  /// Set handler of exceptions which are suppressed otherwise.
  public void setErrorHandler(final @NotNull Consumer<Throwable> handler) {
    this.errorHandler = handler;
  }

  private @NotNull Runnable wrapRunnable(final @NotNull Runnable command) {
    // Reads the field once, so the wrapper keeps the handler set at scheduling time.
    var h = errorHandler;
    if (h != null) {
      return () -> {
        try {
          command.run();
        } catch (Throwable t) {
          h.accept(t);
          // Rethrown so the future still fails, with checked exceptions converted to unchecked
          // ones.
          throw Exceptions.toUnchecked(t);
        }
      };
    } else {
      // With no handler set, the task is passed on unwrapped, and its failures appear only in its
      // future.
      return command;
    }
  }

  private <T> @NotNull Callable<T> wrapCallable(final @NotNull Callable<T> callable) {
    var h = errorHandler;
    if (h != null) {
      return () -> {
        try {
          return callable.call();
        } catch (Throwable t) {
          h.accept(t);
          throw Exceptions.toUnchecked(t);
        }
      };
    } else {
      return callable;
    }
  }
}
