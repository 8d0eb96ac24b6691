// Stand-in for Google Play services' OneoffTask (play-services-gcm is not served): a task run once,
// when its execution window has passed. Only the members this app calls.
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    OneoffTask(Builder builder) {
        super(builder);
    }

    public static class Builder extends Task.Builder<Builder> {

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            delaySeconds = windowEndDelaySeconds;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
