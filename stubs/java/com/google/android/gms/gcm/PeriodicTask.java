// Stand-in for Google Play Services' com.google.android.gms.gcm.PeriodicTask (play-services-gcm):
// a task GcmNetworkManager runs again every period (in seconds).
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    /**
     * Only stored and reported: the GcmNetworkManager of this stub never runs tasks itself, while
     * Play Services runs a periodic task about once in each period.
     */
    private final long periodSeconds;

    private PeriodicTask(Builder builder) {
        super(builder.serviceName, builder.tag, builder.requiredNetwork, builder.persisted, builder.updateCurrent);
        this.periodSeconds = builder.periodSeconds;
    }

    public long getPeriod() {
        return periodSeconds;
    }

    @Override
    public String toString() {
        return "PeriodicTask{tag=" + getTag() + ", service=" + getServiceName() + ", period=" + periodSeconds + "s}";
    }

    public static class Builder {
        private String serviceName;
        private String tag;
        private int requiredNetwork = NETWORK_STATE_CONNECTED;
        private boolean persisted;
        private boolean updateCurrent;
        private long periodSeconds = -1;

        public Builder setPeriod(long periodSeconds) {
            this.periodSeconds = periodSeconds;
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            this.persisted = persisted;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.serviceName = service.getName();
            return this;
        }

        public PeriodicTask build() {
            if (periodSeconds == -1) {
                throw new IllegalArgumentException("Must call setPeriod(long) to establish an execution interval for this periodic task.");
            }
            if (periodSeconds <= 0) {
                throw new IllegalArgumentException("Period set cannot be less than or equal to 0: " + periodSeconds);
            }
            return new PeriodicTask(this);
        }
    }
}
