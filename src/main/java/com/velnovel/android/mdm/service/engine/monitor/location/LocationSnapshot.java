package com.velnovel.android.mdm.service.engine.monitor.location;

import com.velnovel.android.mdm.common.util.StringFormatUtil;

public final class LocationSnapshot {
	/**
     * Location latitude, in degrees.
     */
    private final double latitude;

    /**
     * Location longitude, in degrees.
     */
    private final double longitude;

    /**
     * Precision value stored with the location.
     */
    private final int precision;

    /**
     * Location altitude, in meters
     */
    private final double altitude;

    /**
     * Location accuracy (radius), in meters
     */
    private final float accuracy;

    /**
     * Time of the fix.
     */
    private final long time;

    /**
     * Name of the provider of the fix.
     */
    private final String provider;

    /**
     * Location bearing, in degrees
     */
    private final float bearing;

    private LocationSnapshot(Builder builder) {
    	this.latitude = builder.latitude;
    	this.longitude = builder.longitude;
    	this.precision = builder.precision;
    	this.accuracy = builder.accuracy;
    	this.altitude = builder.altitude;
    	this.provider = builder.provider;
    	this.time = builder.time;
    	this.bearing = builder.bearing;
    }

    /**
     * Accessor for latitude.
     */
    public final int getLatitudeE6() {
        return (int)(latitude * 1E6);
    }

    /**
     * Accessor for longitude.
     */
    public final int getLongitudeE6() {
        return (int)(longitude * 1E6);
    }

    public final int getPrecision() {
        return precision;
    }

    public final double getAccuracy() {
        return accuracy;
    }

    /**
     * Stringify the location fix.
     */
    @Override
    public final String toString() {
        final String delimiter = "";
        return StringFormatUtil.format(delimiter, latitude, longitude, accuracy);
    }

    /**
     * Builder class to construct LocationSnapshot instances
     */
    public final static class Builder {
    	/**
         * Location latitude, in degrees.
         */
        private final double latitude;

        /**
         * Location longitude, in degrees.
         */
        private final double longitude;

        /**
         * Precision value stored with the location.
         */
        private final int precision;

        /**
         * Location altitude, in meters
         */
        private double altitude;

        /**
         * Location accuracy (radius), in meters
         */
        private float accuracy;

        /**
         * Time of the fix.
         */
        private long time;

        /**
         * Name of the provider of the fix.
         */
        private String provider;

        /**
         * Location bearing, in degrees
         */
        private float bearing;
    	
        public Builder(double latitude, double longitude) {
        	this.altitude = 0;
        	this.provider = "";
        	this.time = 0;
        	this.bearing = 0;
        	this.latitude = latitude;
        	this.longitude = longitude;
        	this.precision = 4;
        }
        
        public final Builder setAccuracy(float accuracy) {
        	this.accuracy = accuracy;
        	return this;
        }
        
        public final Builder setProvider(String provider) {
        	this.provider = provider;
        	return this;
        }
        
        public final Builder setTime(long time) {
        	this.time = time;
        	return this;
        }
        
        public final LocationSnapshot build() {
        	return new LocationSnapshot(this);
        }
    }
}
