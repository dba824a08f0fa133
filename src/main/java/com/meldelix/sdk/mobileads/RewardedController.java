package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.Map;

// this controller is very similar in behavior to the interstitial controller
// and shares a lot of functionality.  it just differs in the listener interface
// and there are some differences in reporting/tracking.
public class RewardedController extends InterstitialController implements RewardedAd, SelectAdsListener {
    // Class name used for logging
    private static final String LOG_TAG = RewardedController.class.getSimpleName();

    // fields
    private RewardedAdDelegate mAdDelegate;
    private final HashMap<String, AdService> mAdServiceMap;

    // constructor
    public RewardedController(Activity activity, final RewardedControllerParameters parameters) {
        super(activity, parameters);
        mAdServiceMap = parameters.mAdServiceMap;
    }

    /**
     * The optional integrations' services, handed to their creative adapter factories.
     */
    HashMap<String, AdService> getAdServiceMap() {
        return mAdServiceMap;
    }

    /**
     * Create the CreativeAdapter that can display the given LineItem's creative type or
     * null if no Adapter should be used.  Child classes may override this.
     *
     * @param lineItem LineItem with creative to show
     * @return CreativeAdapter to display the creative; or null if no adapter
     */
    @Override
    CreativeAdapter createCreativeAdapter(final LineItem lineItem) {
        final CreativeAdapter result;

        // Every creative type returns an adapter or null; a null result falls through to the error
        // log below and is returned to the caller as is.
        switch (lineItem.getAdCreativeType()) {
            case Image:
                result = new ImageCreativeAdapter(lineItem, ImageCreativeAdapter.PlacementType.Interstitial, this, getReportService());
                break;

            case Video:
                result = new VideoCreativeAdapter(lineItem, this, getReportService());
                break;

            case Rich:
                if (lineItem.hasInternalFeaturesAccess()) {
                    result = new MRAIDInternalCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Interstitial, this, null, getReportService());
                } else {
                    result = new MRAIDCreativeAdapter(lineItem, MRAIDWebView.PlacementType.Interstitial, this, getReportService());
                }
                break;

            case ThirdParty:
            default:
                CreativeAdapter adapter = null;
                final String targetProvider = lineItem.getProviderId();
                // Only the "fuse" provider is resolved here; any other third party or unknown type
                // leaves the adapter null. Comparing a null provider id is guarded first.
                if(targetProvider != null && targetProvider.equals("fuse")) {
                    // The factory is loaded by name at run time, so this module compiles and runs
                    // without that integration present; the adapter is used only when the call
                    // yields a CreativeAdapter.
                    final Class<?> factoryClass = ReflectionClass.load("com.meldelix.fuseintegration.FuseCreativeAdapterFactory");

                    final Map<String, Object> params = new HashMap<String, Object>();
                    params.put("CreativeAdapterFactoryAppID", mAppId);
                    params.put("CreativeAdapterFactoryAd", lineItem);
                    params.put("CreativeAdapterFactoryDelegate", this);
                    params.put("CreativeAdapterFactoryReportService", getReportService());
                    params.put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
                    params.put("CreativeAdapterFactoryAdImpressionDetails", getLocalTargetingParameters());
                    params.put("CreativeAdapterFactoryAdServiceMap", getAdServiceMap());

                    final ReflectionMethod method = new ReflectionMethod(factoryClass, "instantiate", CreativeAdapterType.class,  Map.class);
                    // The factory method is called with a null target, so it is static. Any result
                    // that is not a CreativeAdapter, including null, is dropped.
                    final Object obj = method.invokeObject(null, CreativeAdapterType.CreativeInterstitialAdapter, params);
                    if(obj instanceof CreativeAdapter) {
                        adapter = (CreativeAdapter) obj;
                    }
                }

                result = adapter;
                break;
        }

        if (result == null) {
            AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" +
                    lineItem.getAdCreativeType() + ", " + lineItem.getProviderId() + "]");
        }

        return result;
    }


    @Override
    protected boolean shouldShowAd() {
        // do not wait for interstitial controller to say that it is OK
        return true;
    }

    /**
     * Used to precache the offer ad.
     */
    @Override
    public void precache() {
        // A failed load must be reset before another load can start, and an idle one loads now.
        // Any other state, such as loading or ready, is left alone, so calling this repeatedly
        // does not start duplicate loads.
        if(getLoadState() == Interstitial.LoadState.FAILED) {
            this.reset(false);
        } else if(getLoadState() == Interstitial.LoadState.IDLE) {
            this.loadAd();
        }
    }

    /**
     * Whether offer ad has been loaded and ready to be played.
     *
     * @return true if there is ad ready, otherise false.
     */
    @Override
    public boolean isAvailable() {
        return getLoadState() == Interstitial.LoadState.AD_READY;
    }

    /**
     * Return the image url.
     *
     * @return the image url.
     */
    @Override
    public String offerImageUrl() {
        String result = null;
        if (mAdResult != null) {
            LineItem lineItem = mAdResult.ad;
            // The image url is reported only while an ad is ready; before that, or after it is
            // consumed, this returns null even if a line item is held.
            if (lineItem != null && isAvailable()) {
                // The first branded asset with a non-empty payload wins; later matches are
                // ignored.
                for (AdContent content : lineItem.getAdContents()) {
                    if (content != null &&
                            content.getContentClass() == AdContent.ContentClass.BRANDED_ASSET &&
                            !TextUtils.isEmpty(content.getPayload())) {

                        result = content.getPayload();
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The reward for playing the offer ad.
     *
     * @return the reward
     */
    @Override
    public IncentivizedReward reward() {
        // Unlike offerImageUrl, this does not check availability, so a reward is returned for any
        // held line item, ready or not.
        IncentivizedReward result = null;
        if (mAdResult != null) {
            LineItem lineItem = mAdResult.ad;
            if (lineItem != null) {
                result = lineItem.getIncentivizedReward();
            }
        }
        return result;
    }

    /**
     * Call by Controller on SelectAdsListener.didOfferAd() method to notify that you're showing prompt, and passes the LineItem in to reportPrompted()
     */
    @Override
    public void didOfferAd() {
        if (mAdResult != null) {
            getReportService().reportPrompted(mAdResult.ad);
        }
    }

    /**
     * Call by Controller on SelectAdsListener.didNotOfferAd() method to notify that you're not showing prompt.
     * Reports the ad as unavailable, or as unfulfilled when the server sent an unfulfilled bitmask.
     */
    @Override
    public void didNotOfferAd() {
        final Interstitial.DisplayState displayState = getDisplayState();

        // Don't report if an ad has already been displayed.
        if (displayState != Interstitial.DisplayState.DISPLAYED_AD) {
            // The impression id is computed before the null check, so getImpressionId must accept
            // a null ad result.
            final String impressionId = getImpressionId(mAdResult, getRequestId());

            // With no ad result there is nothing to attribute, so the impression id and result are
            // passed as null and the cause is NoAd. A non-empty server bitmask takes precedence
            // over a generic load failure.
            if (mAdResult == null) {
                getReportService().reportUnavailable(getAdSlotName(), null, null, AdEvent.FailedAdCause.NoAd);
            } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
                getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));
            } else {
                getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.LoadFailed);
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // When destruction is deferred the delegate is kept so it can still receive the remaining
        // callbacks; it is cleared only on an immediate destroy.
        if(!mDestroyDeferred) {
            mAdDelegate = null;
        }
    }

    // RewardedAd interface methods

    @Override
    public void setDelegate(final RewardedAdDelegate adDelegate) {
        mAdDelegate = adDelegate;
    }

    @Override
    void notifyDelegateLoadedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onLoadedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDisplayedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) {
            // The dismiss callback carries whether reward credit was granted, which is how the
            // delegate learns to pay out.
            mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
        }
    }

    void notifyDelegateExpiredAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onExpiredAd(getAdSlotName());
        }
    }
    
    @Override
    void notifyDelegateFailedToDisplayAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToDisplayAd(getAdSlotName());
        }
    }

    @Override
    public void onClickedAd(final CreativeAdapter creativeAdapter) {
        if (mAdDelegate != null) {
            mAdDelegate.onClickedAd(getAdSlotName());
        }
    }
}
