/*
 * Loads an image creative off the main thread and shows it as a banner or an interstitial view.
 * validateAd adds a URL-payload check to the base check. loadAd fetches the payload URL on the
 * shared pool, decodes the bitmap, then posts back to the main handler, where a destroyed adapter
 * is ignored and the delegate hears of the load or the failure. The built view is held until
 * showAd hands it to the container, and destroyAd drops it, which also makes the adapter unfit for
 * reuse.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

/**
 * Shows an image from the content's URL payload. A tap on it, or on the interstitial's "Visit
 * Site" button, opens the line item's click URL.
 */
class ImageCreativeAdapter extends BaseCreativeAdapter {

    /**
     * Chooses the view that is built: a bare image for Banner, or a black backdrop with an
     * optional redirect button for Interstitial.
     */
    enum PlacementType {
        Banner,
        Interstitial
    }

    private final PlacementType mPlacementType;
    /**
     * Built on the main thread after a successful load; null before that and after destroyAd.
     */
    private View mAdView;

    ImageCreativeAdapter(LineItem lineItem, PlacementType placementType, CreativeAdapterDelegate delegate, AdReportService reportService) {
        super(lineItem, delegate, reportService);
        mPlacementType = placementType;
    }

    @Override
    public AdValidation validateAd() {
        AdValidation validation = super.validateAd();
        // Checked only when the base validation passed, so a base error message is never
        // overwritten.
        if (validation.isValid() && getContent().getPayloadType() != AdContent.PayloadType.URL) {
            validation.errorMessage = "image payload is not a URL";
        }
        return validation;
    }

    @Override
    public void loadAd(Activity activity) {
        mActivity = activity;
        final String url = getContent().getPayload();
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                SimpleHttpResponse response = new SimpleHttpRequest(url).execute();
                // Any 2xx status with a body is decoded, while a 404 gives a null bitmap;
                // decodeByteArray also returns null for bytes it can't decode, which counts as a
                // failure too.
                final Bitmap bitmap = response.getStatusCode() / 100 == 2 && response.getBody() != null
                        ? BitmapFactory.decodeByteArray(response.getBody(), 0, response.getBody().length) : null;
                // Built even on success but used only when the bitmap is null; a transport error
                // wins over the status text, e.g. "HTTP 500".
                final String error = response.getError() != null ? response.getError() : "HTTP " + response.getStatusCode();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter may be destroyed while the download runs; then no view is
                        // built and the delegate hears nothing.
                        if (mDestroyed) {
                            return;
                        }
                        if (bitmap == null) {
                            mDelegate.onFailedToLoadAd(ImageCreativeAdapter.this, "could not load image " + url + ": " + error);
                        } else {
                            mAdView = createAdView(bitmap);
                            mDelegate.onLoadedAd(ImageCreativeAdapter.this);
                        }
                    }
                });
            }
        });
    }

    private View createAdView(Bitmap bitmap) {
        ImageView image = new ImageView(mActivity);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openClickThrough(mLineItem.getClickUrl());
            }
        });
        if (mPlacementType == PlacementType.Banner) {
            return image;
        }

        RelativeLayout layout = new RelativeLayout(mActivity);
        // Opacity scales the backdrop's alpha, e.g. 0.5 gives round(127.5) = 128.
        layout.setBackgroundColor(Color.argb(Math.round(255 * getContent().getOpacity()), 0, 0, 0));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(image, params);
        // The redirect button is added only when a click URL exists; the image stays tappable
        // either way.
        if (!TextUtils.isEmpty(mLineItem.getClickUrl())) {
            LayoutInflater.from(mActivity).inflate(AdResource.layout.redirect.id(mActivity), layout, true);
            Button redirect = (Button) layout.findViewById(AdResource.id.redirectButton.id(mActivity));
            redirect.setText(AdResource.string.default_click_through_message);
            redirect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openClickThrough(mLineItem.getClickUrl());
                }
            });
        }
        return layout;
    }

    @Override
    public void showAd(AdContainer container) {
        // Call only after onLoadedAd, since mAdView is null before that.
        super.showAd(container);
        container.showAd(mAdView);
    }

    /**
     * The image is already shown, so the same line item needs no reload.
     */
    @Override
    public boolean isSafeToReuse() {
        return mAdView != null;
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        // Dropping the view also makes isSafeToReuse report false.
        mAdView = null;
    }
}
