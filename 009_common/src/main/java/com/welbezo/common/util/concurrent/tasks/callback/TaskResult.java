package com.welbezo.common.util.concurrent.tasks.callback;

/**
 * This is a marker interface for use in the {@link TaskCallback} API
 */
public interface TaskResult {
  // Marker interface
}
