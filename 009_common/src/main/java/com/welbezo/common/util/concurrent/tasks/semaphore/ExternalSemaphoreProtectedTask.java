package com.welbezo.common.util.concurrent.tasks.semaphore;

import java.util.concurrent.Semaphore;

/**
 * Abstract {@link Runnable} for a task that releases an external semaphore when done.
 */
public abstract class ExternalSemaphoreProtectedTask implements Runnable {
  /** Semaphore */
  private final Semaphore semaphore;

  public ExternalSemaphoreProtectedTask(Semaphore semaphore) {
    this.semaphore = semaphore;
  }
  
  @Override
  public void run() {
    try {
      internalRun();
    } finally {
      semaphore.release();
    }
  }
  
  /**
   * Classes that extend this class will have their internal logic inside this method
   */
  protected abstract void internalRun();
}
