// Stand-in for React Native's LinearCountingRetryPolicy: a set number of retries, a set delay
// apart.
package com.facebook.react.jstasks;

public class LinearCountingRetryPolicy implements HeadlessJsTaskRetryPolicy {
    private final int retryAttempts;
    private final int delayBetweenAttemptsInMs;

    public LinearCountingRetryPolicy(int retryAttempts, int delayBetweenAttemptsInMs) {
        this.retryAttempts = retryAttempts;
        this.delayBetweenAttemptsInMs = delayBetweenAttemptsInMs;
    }

    @Override
    public String toString() {
        return retryAttempts + " times, " + delayBetweenAttemptsInMs + " ms apart";
    }
}
