package com.welbezo.common.util.concurrent.tasks.callback;

/**
 * This interface defines the callback API for external callbacks that types implementing {@link ExternalCallbackTask} use.
 */
public interface TaskCallback {
  /**
   * This callback is intended to use when a thread is spawned to do a job, and then someone else
   * needs to know when it's finished.
   * 
   * To use this, a thread needs to be spawned with the supplied {@link TaskCallback}.
   * 
   * @param threadResult The result from the thread that launched this callback.
   */
  void callback(TaskResult threadResult);
}
