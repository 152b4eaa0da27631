package com.welbezo.common.util.concurrent.tasks.callback;

/**
 * Abstract class for a {@link Runnable} that takes an external {@link TaskCallback} instance.
 */
public abstract class ExternalCallbackTask implements Runnable {
  /** The callback to invoke after the task has run */
  private final TaskCallback taskCallback;

  public ExternalCallbackTask(TaskCallback taskCallback) {
    this.taskCallback = taskCallback;
  }
  
  @Override
  public void run() {
    TaskResult result = null;
    
    try {
      result = internalRun();
    } catch (RuntimeException e) {
      TaskResult failureResult = getUnexpectedFailureResult();
      taskCallback.callback(failureResult);
      
      throw e;
    }
    
    taskCallback.callback(result);
  }
  
  /**
   * Classes that extend this class will have their internal logic inside this method
   * 
   * @return The {@link TaskResult} to supply to this task's {@link TaskCallback}
   * @throws {@link RuntimeException} The method will throw a {@link RuntimeException} if something unexpected goes wrong, but before it throws, the
   *         {@link #getUnexpectedFailureResult()} function will be invoked so that this task can notify its {@link TaskCallback} of a failure.
   */
  protected abstract TaskResult internalRun();
  
  /**
   * This method returns the result that you want to supply to your external callback when an unexpected exception occurs.
   * 
   * @return The {@link TaskResult} to supply to your external callback if an unexpected {@link RuntimeException} occurs
   */
  protected abstract TaskResult getUnexpectedFailureResult();
}
