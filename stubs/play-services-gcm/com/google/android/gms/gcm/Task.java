// Stand-in for Google Play services' Task (play-services-gcm is not served): what a task asks of
// GcmNetworkManager. Only the members this app calls.
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_ANY = 2;

    final String serviceName;
    final String tag;
    final Bundle extras;
    final int requiredNetwork;
    final boolean requiresCharging;
    final boolean updateCurrent;
    final long delaySeconds;
    final long periodSeconds;

    /**
     * Copies the builder's fields without any checks, while the Play services Task rejects a
     * builder with no service or no valid tag when it is built, so a task missing either passes
     * here.
     */
    Task(Builder<?> builder) {
        serviceName = builder.serviceName;
        tag = builder.tag;
        extras = builder.extras;
        requiredNetwork = builder.requiredNetwork;
        requiresCharging = builder.requiresCharging;
        updateCurrent = builder.updateCurrent;
        delaySeconds = builder.delaySeconds;
        periodSeconds = builder.periodSeconds;
    }

    public abstract static class Builder<B extends Builder<B>> {
        String serviceName;
        String tag;
        Bundle extras = new Bundle();
        int requiredNetwork = NETWORK_STATE_CONNECTED;
        boolean requiresCharging;
        boolean updateCurrent;
        long delaySeconds;
        long periodSeconds;

        public B setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return self();
        }

        public B setTag(String tag) {
            this.tag = tag;
            return self();
        }

        public B setExtras(Bundle extras) {
            this.extras = extras;
            return self();
        }

        public B setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return self();
        }

        public B setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return self();
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return self();
        }

        // the stand-in keeps its tasks only while the process lives
        public B setPersisted(boolean persisted) {
            return self();
        }

        @SuppressWarnings("unchecked")
        B self() {
            return (B) this;
        }
    }
}
