// Stand-in for Google Play services' PeriodicTask (play-services-gcm is not served): a task run at the
// end of every period. Only the members this app calls.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {

    PeriodicTask(Builder builder) {
        super(builder);
    }

    public static class Builder extends Task.Builder<Builder> {

        public Builder setPeriod(long periodSeconds) {
            this.delaySeconds = periodSeconds;
            this.periodSeconds = periodSeconds;
            return this;
        }

        // the stand-in runs a task at the end of its period, which every flex allows
        public Builder setFlex(long flexSeconds) {
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
