package com.alvero.util.task;

import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

/// [ThreadFactory] creating [Thread]s
/// that will [set daemon status][Thread.setDaemon].
public class DaemonThreadFactory implements ThreadFactory {
  /// Default instance
  public static final @NotNull DaemonThreadFactory INSTANCE = new DaemonThreadFactory();

  /**
   * Private so that all callers share INSTANCE.
   */
  private DaemonThreadFactory() { }

  /// Creates a new thread with daemon status.
  @Override
  public Thread newThread(final @NotNull Runnable runnable) {
    final Thread thread = new Thread(runnable);
    // Daemon threads do not keep the JVM alive, so pooled work left running cannot block exit.
    thread.setDaemon(true);
    return thread;
  }
}
