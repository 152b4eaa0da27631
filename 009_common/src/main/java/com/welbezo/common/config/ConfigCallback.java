/*
 * Receives a watched property's new string value when ConfigCaller reports an update.
 */
package com.welbezo.common.config;

public interface ConfigCallback  {
    public void onValueChanged(String newValue);
}
