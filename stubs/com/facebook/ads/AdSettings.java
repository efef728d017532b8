// Stand-in for Facebook Audience Network (com.facebook.ads): SDK-wide settings, kept locally.
package com.facebook.ads;

public final class AdSettings {

    /** Test ad types that can be asked for in test mode. */
    public enum TestAdType {
        IMG_16_9_LINK("IMG_16_9_LINK");

        private final String adTypeString;

        TestAdType(String adTypeString) {
            this.adTypeString = adTypeString;
        }

        public String getAdTypeString() {
            return adTypeString;
        }
    }

    private static volatile String mediationService;
    private static volatile String[] dataProcessingOptions;
    private static volatile int dataProcessingCountry;
    private static volatile int dataProcessingState;

    private AdSettings() {
    }

    public static void setMediationService(String service) {
        mediationService = service;
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options;
        dataProcessingCountry = country;
        dataProcessingState = state;
    }
}
