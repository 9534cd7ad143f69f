package com.alvero.util.task;

import com.alvero.util.InvalidPoolSizeException;
import com.alvero.util.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread pool with simplified error handling.
 */
public final class TaskExecutor implements AutoCloseable {
  /**
   * Shared by worker threads and only touched inside synchronized(errors); holds at most one entry
   * under the default handler.
   */
  private final @NotNull ArrayList<Throwable> errors = new ArrayList<>(2);

  private @NotNull Consumer<Throwable> errorHandler =
      e -> {
        // Only first error is interesting.
        synchronized (errors) {
          // Keeps only the first failure; later ones still reach their own futures.
          if (errors.isEmpty()) {
            errors.add(e);
          }
        }
      };

  private @NotNull ThreadFactory threadFactory = DaemonThreadFactory.INSTANCE;
  private @Nullable Supplier<ExecutorService> executorSupplier;

  /**
   * Whether {@link #close()} waits for termination and rethrows the first task error.
   */
  private boolean waitOnClose = true;

  private @Nullable ExecutorService executor;

  public TaskExecutor() { }

  /**
   * Sets whether {@link #close()} waits for the tasks to finish and rethrows the first
   * error collected by the default error handler.
   */
  public TaskExecutor setWaitOnClose(boolean waitOnClose) {
    this.waitOnClose = waitOnClose;
    return this;
  }

  /**
   * Adds task to the queue. Future provides result or exception due to getting it.
   */
  public <ReturnType> @NotNull CompletableFuture<ReturnType> submit(final @NotNull Callable<ReturnType> task) {
    // Throws IllegalStateException unless start() has run.
    var executor = getExecutor();
    var future = new CompletableFuture<ReturnType>();
    // Exceptions are caught inside the task, so the executor's own Future never sees them; the
    // result goes only through the returned CompletableFuture.
    executor.submit(() -> {
      try {
        future.complete(task.call());
      } catch (Throwable ex) {
        future.completeExceptionally(ex);
        // Runs after the future is completed, so callers waiting on the future may resume before
        // the error is recorded.
        errorHandler.accept(ex);
      }
    });
    return future;
  }

  public CompletableFuture<?> submit(final @NotNull Action task) {
    return submit(Action.toCallable(task));
  }

  /**
   * Starts the executor, submits the task and closes the executor.
   */
  public <ReturnType> @NotNull CompletableFuture<ReturnType> submitAndClose(
      final @NotNull Callable<ReturnType> task) {
    // close() runs before this returns, so with waitOnClose on it blocks until the task finishes
    // and rethrows its error.
    try (var executor = start()) {
      return executor.submit(task);
    }
  }

  private @NotNull ExecutorService getExecutor() {
    if (executor == null) throw new IllegalStateException("Executor is not complete");
    return executor;
  }

  /**
   * Shuts down the pool and, if waiting on close is enabled, waits for its termination
   * and throws exception if any task raised exception.
   */
  @Override
  public void close() {
    var exec = getExecutor();
    exec.shutdown();
    // Without waiting, tasks already queued still run, because shutdown() does not cancel them.
    if (!waitOnClose) return;
    try {
      // Waits with no practical limit; an interrupt is wrapped, and the error check below is
      // skipped.
      exec.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    // Only failures caught by the default handler show up here; a replaced handler that does not
    // fill errors leaves this empty.
    if (errors.size() > 0) {
      throw new RuntimeException(errors.get(0));
    }
  }

  /**
   * Provides async executor to use.
   *
   * @param executorSupplier will be called on start.
   */
  public @NotNull TaskExecutor setExecutorSupplier(
      final @NotNull Supplier<ExecutorService> executorSupplier) {
    checkNotStarted();
    this.executorSupplier = executorSupplier;
    return this;
  }

  public boolean isStarted() {
    return executor != null;
  }

  /**
   * Start executor.
   *
   * @return executor to use
   */
  public @NotNull TaskExecutor start() {
    // Repeated start() calls keep the first executor.
    if (executor != null) return this;
    if (executorSupplier == null) {
      Preconditions.fail();
    }
    // The supplier reads threadFactory at this point, so setDaemon must be called before start.
    executor = executorSupplier.get();
    return this;
  }

  private void checkNotStarted() {
    if (executor != null) {
      throw new IllegalStateException("Xctr is complete");
    }
  }

  public @NotNull TaskExecutor setDaemon(final boolean daemon) {
    checkNotStarted();
    // Non-daemon threads keep the JVM alive until the pool finishes.
    this.threadFactory = daemon ? DaemonThreadFactory.INSTANCE : DEFAULT_THREAD_FACTORY;
    return this;
  }

  /**
   * @return single thread pool with expected clean shutdown awaited by {@link #close()}
   */
  public static @NotNull TaskExecutor newSingleThread() {
    var result = new TaskExecutor();
    // The lambda reads result.threadFactory lazily, so a later setDaemon still applies.
    result.setExecutorSupplier(() -> Executors.newSingleThreadExecutor(result.threadFactory));
    return result;
  }

  /**
   * @return pool with number of threads equal to {@code threadCount}
   */
  public static @NotNull TaskExecutor newFixedThreadPool(final int threadCount) {
    // Zero or negative sizes are refused here, before any pool is built.
    if (threadCount <= 0) {
      throw new InvalidPoolSizeException(threadCount);
    }
    var result = new TaskExecutor();
    result.setExecutorSupplier(
        () ->
            new ThreadPoolExecutor( // Same as Executors.newFixedThreadPool() implementation
                    threadCount,
                    threadCount,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(),
                    result.threadFactory));
    return result;
  }

  /**
   * @return pool with number of threads equal to the number of available processors
   */
  public static @NotNull TaskExecutor newCpuBound() {
    return newFixedThreadPool(Runtime.getRuntime().availableProcessors());
  }

  /**
   * Runs the task in a new single thread pool which is shut down without waiting.
   */
  public static <ReturnType> @NotNull CompletableFuture<ReturnType> runAsync(
      final @NotNull Callable<ReturnType> callable) {
    // Shuts down without waiting, so this returns at once and the task runs on in the background.
    try (var t = newSingleThread().setWaitOnClose(false).start()) {
      return t.submit(callable);
    }
  }

  public static CompletableFuture<?> submitAndClose(final @NotNull Action action) {
    try (var t = newSingleThread().setWaitOnClose(false).start()) {
      return t.submit(action);
    }
  }

  public static <ReturnType> CompletableFuture<List<ReturnType>> submitAll(
      final @NotNull List<? extends Callable<ReturnType>> callables) {
    var count = callables.size();
    @SuppressWarnings("unchecked")
    final var futures = (CompletableFuture<ReturnType>[]) new CompletableFuture[count];
    // Creates one thread per task, so every callable runs at once; Math.max keeps an empty list
    // from asking for a zero-size pool.
    try (var t = newFixedThreadPool(Math.max(1, count)).setWaitOnClose(false).start()) {
      for (var i = 0; i < count; i++) {
        futures[i] = t.submit(callables.get(i));
      }
    }
    // For an empty list the future completes with an empty list. If any task fails, the combined
    // future fails and the result list is never built.
    return CompletableFuture.allOf(futures)
        .thenApply(
            v -> {
              var results = new ArrayList<ReturnType>(count);
              for (var f : futures) {
                // join() does not block here, because allOf completes only after every future is
                // done.
                results.add(f.join());
              }
              return results;
            });
  }

  public static @NotNull CompletableFuture<?> submitAllActions(
      final @NotNull List<? extends Action> actions) {
    var count = actions.size();
    final var futures = new CompletableFuture<?>[count];
    try (var t = newFixedThreadPool(Math.max(1, count)).setWaitOnClose(false).start()) {
      for (var i = 0; i < count; i++) {
        futures[i] = t.submit(actions.get(i));
      }
    }
    return CompletableFuture.allOf(futures);
  }

  /// Runs the given task synchronously
  /// catching exceptions and rethrowing them wrapped with [RuntimeException].
  public static void runAction(final @NotNull Action action) {
    action.runUnchecked();
  }

  public static <ReturnType> ReturnType callSync(
      final @NotNull Callable<ReturnType> callable) {
    try {
      // Checked exceptions are wrapped; unchecked ones pass through as they are.
      return callable.call();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public @NotNull Consumer<Throwable> getErrorHandler() {
    return errorHandler;
  }

  public void setErrorHandler(final @NotNull Consumer<Throwable> handler) {
    this.errorHandler = handler;
  }

  /**
   * Plain threads with no daemon flag, used when setDaemon(false) is chosen.
   */
  private static final @NotNull ThreadFactory DEFAULT_THREAD_FACTORY = Thread::new;
}
