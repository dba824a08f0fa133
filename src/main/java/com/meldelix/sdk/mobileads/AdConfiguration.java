package com.meldelix.sdk.mobileads;

import java.util.List;

/**
 * The SDK's settings: packaged defaults with the server's configuration slots over them.
 * Intervals, timeouts and delays are in seconds.
 */
interface AdConfiguration extends AdService {
    void setRemoteService(AdRemoteService remoteService);

    void setReportService(AdReportService reportService);

    /**
     * Starts fetching the configuration slots from the server.
     */
    void beginUpdatingConfig();

    String getConfigVersion();

    /**
     * Seconds between offers of a reward credit that the app has not yet marked processed. The
     * offers stop at the retry limit below.
     */
    long getIncentivizedCreditRetryInterval();

    /**
     * How many times a reward credit is offered to the delegate before the offers stop.
     */
    int getIncentivizedCreditRetryLimit();

    int getEventRetryLimit();

    long getEventRetryInterval();

    int getClientSideStorageValueExpiration();

    String getSelectAdsOutputFormat();

    int getSelectAdsMaxLineItems();

    int getDefaultBannerRotationInterval();

    int getDefaultIncentivizedTimeoutSeconds();

    int getDefaultInterstitialCloseDelaySeconds();

    int getDefaultInterstitialTimeoutSeconds();

    /**
     * Percentage of interstitial requests that really show an ad.
     */
    int getDefaultInterstitialAdFrequency();

    long getDefaultBannerLoadDelaySeconds();

    long getDefaultBannerTimeoutSeconds();

    long getDefaultBannerExpirySeconds();

    boolean shouldReportEvents();

    int getUserAttributesSyncInterval();

    int getDefaultIncentivizedPollingInterval();

    int getDefaultPrestitialLoadIntervalSeconds();

    int getProviderTimeout();

    int getMaxBannerLineItems();

    int getMaxInterstitialLineItems();

    int getPrecacheTTL();

    String getRedirectorHost();

    List<Long> getXPromoInstalledGames();

    /**
     * The payload that AdDevelopmentModeService previews in place of fetched ads. The payload type
     * below goes with it.
     */
    String getDevelopmentModePayload();

    String getDevelopmentModePayloadType();
}
