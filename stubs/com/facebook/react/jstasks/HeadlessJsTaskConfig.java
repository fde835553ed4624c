// Stand-in for React Native's HeadlessJsTaskConfig: which JavaScript task to run, with what data
// and settings.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/**
 * Holds the five values exactly as given, with no checks, and hands each back unchanged, including
 * the same data map.
 */
public class HeadlessJsTaskConfig {
    private final String taskKey;
    private final WritableMap data;
    private final long timeout;
    private final boolean allowedInForeground;
    private final HeadlessJsTaskRetryPolicy retryPolicy;

    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground,
            HeadlessJsTaskRetryPolicy retryPolicy) {
        this.taskKey = taskKey;
        this.data = data;
        this.timeout = timeout;
        this.allowedInForeground = allowedInForeground;
        this.retryPolicy = retryPolicy;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public WritableMap getData() {
        return data;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isAllowedInForeground() {
        return allowedInForeground;
    }

    public HeadlessJsTaskRetryPolicy getRetryPolicy() {
        return retryPolicy;
    }
}
