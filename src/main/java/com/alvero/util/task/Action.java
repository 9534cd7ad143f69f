package com.alvero.util.task;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

/**
 * A task that do some side effect and does not return anything.
 */
@FunctionalInterface
public interface Action {
  /**
   * Performs the action.
   */
  void call();

  /**
   * Calls the action and rethrows any exception wrapped with runtime exception.
   */
  default void runUnchecked() {
    // Catches Throwable, so Errors are wrapped as well as checked and unchecked exceptions, and
    // the original stays as the cause.
    try {
      call();
    } catch (Throwable throwable) {
      throw new RuntimeException(throwable);
    }
  }

  /// A [Callable] that returns null.
  static Callable<?> toCallable(final @NotNull Action task) {
    // Adapts an Action to a Callable so executors can run it through their Callable paths, with
    // null as the result.
    return () -> {
      task.call();
      return null;
    };
  }

  /**
   * Action which does nothing.
   */
  @NotNull Action EMPTY = () -> {};
}
