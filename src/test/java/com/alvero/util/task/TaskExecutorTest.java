/*
 * Checks the task helpers. submitAll keeps results in task order. A TaskExecutor must be started
 * before it accepts tasks, and close rethrows the first task failure. ScheduledExecutor hands a
 * scheduled task's exception both to its future and to its error handler.
 */
package com.alvero.util.task;

import com.alvero.util.InvalidPoolSizeException;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TaskExecutorTest {
  @Test
  void submitAllKeepsTheOrderOfTheTasks() throws Exception {
    // The first task sleeps, so it finishes last, yet its result still comes first; an empty task
    // list completes with an empty list.
    List<Callable<Integer>> tasks = List.of(() -> { Thread.sleep(50); return 1; }, () -> 2, () -> 3);
    assertEquals(List.of(1, 2, 3), TaskExecutor.submitAll(tasks).get(5, TimeUnit.SECONDS));
    assertEquals(List.of(), TaskExecutor.submitAll(List.<Callable<Integer>>of()).get(5, TimeUnit.SECONDS));
  }

  @Test
  void closeRethrowsTheFirstTaskError() throws Exception {
    IllegalStateException failure = new IllegalStateException("first");
    TaskExecutor executor = TaskExecutor.newFixedThreadPool(2).start();
    CompletableFuture<Object> failed = executor.submit(() -> { throw failure; });
    executor.submit(() -> 42);
    // close throws a RuntimeException whose cause is the failing task's own exception object, and
    // the task's future carries the same object.
    assertSame(failure, assertThrows(RuntimeException.class, executor::close).getCause());
    assertSame(failure, assertThrows(ExecutionException.class, failed::get).getCause());

    // A pool size of 0 is rejected. A plain new TaskExecutor cannot be started. submit before
    // start and setDaemon after start both raise IllegalStateException.
    assertThrows(InvalidPoolSizeException.class, () -> TaskExecutor.newFixedThreadPool(0));
    assertThrows(IllegalStateException.class, () -> new TaskExecutor().start());
    assertThrows(IllegalStateException.class, () -> TaskExecutor.newSingleThread().submit(() -> 1));
    assertThrows(IllegalStateException.class, () -> TaskExecutor.newSingleThread().start().setDaemon(false));
  }

  @Test
  void scheduledTaskErrorsReachTheHandler() throws Exception {
    ScheduledExecutor executor = new ScheduledExecutor(1, DaemonThreadFactory.INSTANCE);
    AtomicReference<Throwable> handled = new AtomicReference<>();
    executor.setErrorHandler(handled::set);
    ScheduledFuture<?> future = executor.schedule(() -> { throw new IllegalArgumentException("boom"); }, 1, TimeUnit.MILLISECONDS);
    // The future wraps the failure in ExecutionException, while the error handler receives the
    // exception itself.
    assertInstanceOf(IllegalArgumentException.class, assertThrows(ExecutionException.class, future::get).getCause());
    assertEquals("boom", handled.get().getMessage());
    executor.shutdown();

    // Comparing getClass exactly shows that runAction turns even an Error into a plain
    // RuntimeException rather than a subclass.
    assertEquals(RuntimeException.class, assertThrows(RuntimeException.class,
        () -> TaskExecutor.runAction(() -> { throw new Error("e"); })).getClass());
  }
}
