/*
 * Stand-in for Google Play services' LocationRequest: the wanted update intervals, with the
 * Builder and the older create/set calls. The priority is taken and not kept: Android's GPS
 * provider serves every request.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY;

    private long interval = 3600000L;
    private long fastestInterval = -1;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * Equals the interval unless set lower.
     */
    public long getFastestInterval() {
        return fastestInterval < 0 ? interval : Math.min(fastestInterval, interval);
    }

    public static final class Builder {
        private final LocationRequest request = new LocationRequest();

        public Builder(int priority, long intervalMillis) {
            request.setPriority(priority).setInterval(intervalMillis);
        }

        public LocationRequest build() {
            return request;
        }
    }
}
