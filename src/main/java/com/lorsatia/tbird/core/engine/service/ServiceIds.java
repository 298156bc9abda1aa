/*
 * Defines a fixed set of service types, each with a numeric id, an internal name, a display label
 * and a version. They are built once in a static initializer of the nested class. The static
 * helpers compare a raw service id with the ids of the tethering types, and values lists all seven
 * types in declaration order.
 */
package com.lorsatia.tbird.core.engine.service;

import java.util.ArrayList;
import java.util.Collections;

public final class ServiceIds {

    public final static class ServiceType {
        /**
         * These fields are public and not final, so reassigning one changes what values returns
         * and what the id checks compare against.
         */
        public static ServiceType osServices;
        public static ServiceType usbTethering;
        public static ServiceType wifiTethering;
        public static ServiceType streamingMedia;
        public static ServiceType untrackedUsages;
        public static ServiceType anyTethering;
        public static ServiceType engineHealthCheck;
        private int serviceId;
        private String serviceName;
        private String displayName;
        private String version;

        static {
            osServices = new ServiceType( 21004, "AppName_OSServices", "OS Services", "1.0.0.0");
            usbTethering = new ServiceType(21019, "usb_tethering", "Usb Tethering", "1.0.0.0");
            wifiTethering = new ServiceType(21020, "wifi_tethering", "Wifi Tethering", "1.0.0.0");
            streamingMedia = new ServiceType( 1013, "streaming_media", "system.media", "1.0.0.0");
            untrackedUsages = new ServiceType(21014, "android_untracked_usages", "Android Untracked Usages", "1.0.0.0");
            anyTethering = new ServiceType(21021, "any_tethering", "All Tethering", "1.0.0.0");
            engineHealthCheck = new ServiceType(21022, "engine_health_check", "com.example.datamonitor", "6.6.0");
        }

        /**
         * The constructor is private, so the only instances are the ones made in the static block.
         */
        private ServiceType(int id, String name, String displayName, String version) {
            this.serviceId = id;
            this.serviceName = name;
            this.displayName = displayName;
            this.version = version;
        }

        /**
         * This method returns all service types
         */
        public static ArrayList<ServiceType> values() {
            // A new list is built on each call, so one caller can modify it without affecting
            // others, though the ServiceType objects inside are shared.
            ArrayList<ServiceType> mValues = new ArrayList();

            Collections.addAll(mValues, new ServiceType[]{
                    ServiceType.osServices, ServiceType.usbTethering, ServiceType.wifiTethering, ServiceType.streamingMedia, ServiceType.untrackedUsages, ServiceType.anyTethering, ServiceType.engineHealthCheck
            });

            return mValues;
        }

        public final int getId() {
            return this.serviceId;
        }

        public final String getName() {
            return this.serviceName;
        }

        public final String getLabel() {
            return this.displayName;
        }

        public final String getVersion() {
            return this.version;
        }
    }

    /**
     * True only for the exact usb tethering id; the any-tethering type has its own id and does not
     * match here.
     */
    public static boolean isUsbTethering(final int serviceId) {
        return serviceId == ServiceType.usbTethering.getId();
    }

    public static boolean isWifiTethering(final int serviceId) {
        return serviceId == ServiceType.wifiTethering.getId();
    }

    /**
     * Matches only the any-tethering id; it does not also accept the usb or wifi ids.
     */
    public static boolean isAnyTethering(final int serviceId) {
        return serviceId == ServiceType.anyTethering.getId();
    }
}
