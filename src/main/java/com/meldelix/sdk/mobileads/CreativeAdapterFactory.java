/*
 * Holds string key constants and a static instantiate method that returns null for any adapter
 * type and configuration map.
 */
package com.meldelix.sdk.mobileads;

import java.util.Map;

/**
 * Static factory for CreativeAdapter objects; currently it creates none.
 */
public class CreativeAdapterFactory {

    public static final String CreativeAdapterFactoryAd = "CreativeAdapterFactoryAd";
    public static final String CreativeAdapterFactoryAdImpressionDetails = "CreativeAdapterFactoryAdImpressionDetails";
    public static final String CreativeAdapterFactoryReportService = "CreativeAdapterFactoryReportService";
    public static final String CreativeAdapterFactoryAdConfiguration = "CreativeAdapterFactoryAdConfiguration";
    public static final String CreativeAdapterFactoryAdServiceMap = "CreativeAdapterFactoryAdServiceMap";
    public static final String CreativeAdapterFactoryDelegate = "CreativeAdapterFactoryDelegate";
    public static final String CreativeAdapterFactoryAppID = "CreativeAdapterFactoryAppID";

    /**
     * Callers receive null whatever the arguments, so they must handle having no adapter.
     */
    static public CreativeAdapter instantiate(CreativeAdapterType type, Map<String, Object> configuration) {
        return null;
    }

}
