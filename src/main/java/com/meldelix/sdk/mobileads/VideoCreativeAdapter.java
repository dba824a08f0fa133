/*
 * Downloads a video creative to the app's cache on a pool thread and hands the outcome back
 * through the main handler, so the pool thread uses only the URL and the target file. showAd needs
 * a load that finished first, since it plays the file loadAd stored. While playing, a
 * self-rescheduling progress tick drives the indicator and the quartile reports; completion,
 * errors, visibility changes and destroyAd stop or restart that tick. mCompleted stops every later
 * step from repeating the end.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Plays a video from the content's URL payload. Loading downloads the file; showing plays it with
 * the content's progress indicator and reports its start, quartiles and completion. An
 * incentivized video earns its reward when it completes, and then shows a congratulations card.
 */
class VideoCreativeAdapter extends BaseCreativeAdapter {
    /**
     * Time between progress ticks; each tick updates the indicator and checks for a newly passed
     * quartile.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private File mVideoFile;
    private RelativeLayout mLayout;
    private VideoView mVideoView;
    private ProgressIndicator mProgressIndicator;
    /**
     * Length in milliseconds from the prepared player; at 0 or below every tick counts as quartile
     * 0.
     */
    private int mDuration;
    /**
     * Highest quartile reported so far; starting at -1 lets the first tick report 0, the start.
     */
    private int mQuartilesReported = -1;
    /**
     * Position saved when the ad is hidden, so playback resumes there; 0 means no seek.
     */
    private int mPausedPosition;
    /**
     * Set once the video ends; after that, ticks, resumes and pauses leave playback alone.
     */
    private boolean mCompleted;

    /**
     * One shared instance, so removeCallbacks can cancel the pending tick before another is
     * posted.
     */
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            onProgress();
        }
    };

    VideoCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService) {
        super(lineItem, delegate, reportService);
    }

    @Override
    public AdValidation validateAd() {
        // The base checks come first; the payload type is checked only when they pass, since
        // playback needs a URL to download.
        AdValidation validation = super.validateAd();
        if (validation.isValid() && getContent().getPayloadType() != AdContent.PayloadType.URL) {
            validation.errorMessage = "video payload is not a URL";
        }
        return validation;
    }

    @Override
    public void loadAd(Activity activity) {
        mActivity = activity;
        final String url = getContent().getPayload();
        // The creative id plus System.nanoTime() gives each load its own cache file, so two loads
        // of one creative never share a file.
        final File file = new File(activity.getCacheDir(), "ad-video-" + mLineItem.getCreativeId() + "-" + System.nanoTime());
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                SimpleHttpResponse response = new SimpleHttpRequest(url).execute();
                String error = null;
                // Any status outside 200 to 299, or a missing body, fails the load; a 404 with no
                // error text, for example, gives the message HTTP 404.
                if (response.getStatusCode() / 100 != 2 || response.getBody() == null) {
                    error = response.getError() != null ? response.getError() : "HTTP " + response.getStatusCode();
                } else {
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        // The stream is closed even when the write throws; a write or close
                        // failure becomes the load error.
                        try {
                            out.write(response.getBody());
                        } finally {
                            out.close();
                        }
                    } catch (IOException e) {
                        error = e.toString();
                    }
                }
                final String failure = error;
                // The outcome returns to the main thread, where the adapter's fields and the
                // delegate are used.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the adapter was destroyed during the download, the file is discarded
                        // and the delegate hears nothing.
                        if (mDestroyed) {
                            file.delete();
                        } else if (failure != null) {
                            mDelegate.onFailedToLoadAd(VideoCreativeAdapter.this, "could not load video " + url + ": " + failure);
                        } else {
                            // The file is stored before the delegate is told, because showAd plays
                            // it.
                            mVideoFile = file;
                            mDelegate.onLoadedAd(VideoCreativeAdapter.this);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void showAd(AdContainer container) {
        super.showAd(container);
        mLayout = new RelativeLayout(mActivity);
        mLayout.setBackgroundColor(Color.BLACK);
        mVideoView = new VideoView(mActivity);
        // The video is centred in a black layout; black shows wherever the video does not fill it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLayout.addView(mVideoView, params);
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the click-through only when the line item has a click URL; otherwise
                // it does nothing.
                if (mLineItem.getClickUrl() != null) {
                    openClickThrough(mLineItem.getClickUrl());
                }
            }
        });
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The delegate's volume is applied to both channels.
                float volume = mDelegate.getVolumeForAd();
                mp.setVolume(volume, volume);
                // The duration is known only once the player is prepared, so the indicator and the
                // quartile maths start here.
                mDuration = mp.getDuration();
                // The indicator is built once; a later prepare keeps the existing one.
                if (mProgressIndicator == null) {
                    mProgressIndicator = new ProgressIndicator();
                    mProgressIndicator.initialize(mLayout, getContent().getVideoProgressType(), mDuration);
                }
                mVideoView.start();
                // The first tick right after start reports quartile 0, the start event.
                onProgress();
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onVideoCompleted();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A video that cannot play ends the ad.
                mMainHandler.removeCallbacks(mProgressRunnable);
                mDelegate.onCreativeAdapterRequestClose(VideoCreativeAdapter.this);
                // Returning true marks the error as handled, so the player does not go on to call
                // the completion listener and the video is not counted as finished.
                return true;
            }
        });
        // mVideoFile is set only by a successful loadAd.
        mVideoView.setVideoURI(Uri.fromFile(mVideoFile));
        container.showAd(mLayout);
    }

    private void onProgress() {
        // A destroyed view or an ended video ends the tick chain here.
        if (mVideoView == null || mCompleted) {
            return;
        }
        int position = mVideoView.getCurrentPosition();
        if (mProgressIndicator != null) {
            mProgressIndicator.update(position);
        }
        // 0 is the start; 1 to 3 are the quartiles, reported once each when passed.
        int quartile = mDuration > 0 ? Math.min(3, position * 4 / mDuration) : 0;
        // Example: a 20000 ms video at 10000 ms gives 10000 * 4 / 20000 = 2; if only 0 was
        // reported, the loop reports 1 and then 2, so a late tick never skips a quartile. The min
        // caps the value at 3, since completion reports 4 itself.
        while (mQuartilesReported < quartile) {
            mQuartilesReported++;
            mReportService.reportQuartile(mLineItem, mQuartilesReported);
        }
        // Removing first keeps exactly one tick pending, whether this runs from prepare, resume or
        // completion.
        mMainHandler.removeCallbacks(mProgressRunnable);
        mMainHandler.postDelayed(mProgressRunnable, PROGRESS_INTERVAL_MS);
    }

    private void onVideoCompleted() {
        if (mCompleted) {
            return;
        }
        // One last tick before mCompleted is set reports any quartile not yet sent, because
        // onProgress returns early once completed.
        onProgress();
        mCompleted = true;
        // This also cancels the tick that the call above just posted.
        mMainHandler.removeCallbacks(mProgressRunnable);
        if (mProgressIndicator != null) {
            mProgressIndicator.stop();
        }
        // 4 marks completion, beyond the 0 to 3 that ticks can report.
        mReportService.reportQuartile(mLineItem, 4);
        if (mLineItem.isIncentivized()) {
            // The credit is granted before the card is shown; a video that is not incentivized
            // only becomes closable.
            mDelegate.onIncentivizedAdCredit();
            showCongratulations();
        }
        mDelegate.setCloseAllowed();
        onCloseAllowedChanged();
    }

    /**
     * The end card of a rewarded video: raw/w2e_congrats with the reward, or
     * raw/w2e_congrats_default.
     */
    private void showCongratulations() {
        // Without a container there is nowhere to show the card.
        if (mAdContainer == null) {
            return;
        }
        IncentivizedReward reward = mLineItem.getIncentivizedReward();
        String text;
        // The reward text is used only when the reward has worth and a name; otherwise the default
        // text without a reward is shown.
        if (reward != null && reward.hasWorth() && reward.getName() != null) {
            String template = ZMobileAdUtils.readRawTextFile(mActivity, AdResource.raw.w2e_congrats.id(mActivity));
            // The amount and name, joined by a space, fill the format specifier of the trimmed
            // template; amount 50 and name coins give the argument 50 coins.
            text = template == null ? null : String.format(template.trim(), reward.getAmount() + " " + reward.getName());
        } else {
            text = ZMobileAdUtils.readRawTextFile(mActivity, AdResource.raw.w2e_congrats_default.id(mActivity));
        }
        // No card is shown when the text resource could not be read.
        if (text != null) {
            TextView card = new TextView(mActivity);
            card.setText(text.trim());
            card.setTextColor(Color.WHITE);
            card.setBackgroundColor(AdResource.color.navy_blue);
            card.setGravity(Gravity.CENTER);
            // 24 dp in pixels; at density 2.0 that is 48 px.
            int padding = Math.round(24 * mActivity.getResources().getDisplayMetrics().density);
            card.setPadding(padding, padding, padding, padding);
            mAdContainer.showAdOverlayCentred(card);
        }
    }

    @Override
    public void onAdVisible() {
        // Playback resumes only for a live, unfinished video, but the close-delay timer resumes in
        // every case.
        if (mVideoView != null && !mCompleted) {
            // The saved position is cleared after the seek, so a later resume without a hide does
            // not jump back.
            if (mPausedPosition > 0) {
                mVideoView.seekTo(mPausedPosition);
                mPausedPosition = 0;
            }
            mVideoView.start();
            onProgress();
        }
        mDelegate.resumeCloseDelayTimer();
    }

    @Override
    public void onAdHidden() {
        if (mVideoView != null && !mCompleted) {
            // The position is saved before the pause so onAdVisible can seek back to it.
            mPausedPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
            mMainHandler.removeCallbacks(mProgressRunnable);
            if (mProgressIndicator != null) {
                mProgressIndicator.pause();
            }
        }
        // The close-delay timer pauses even after the video has ended, matching the resume in
        // onAdVisible.
        mDelegate.pauseCloseDelayTimer();
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        // Stopping playback and dropping the view also makes any pending tick return early in
        // onProgress.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
        // The cached download is deleted along with the ad.
        if (mVideoFile != null) {
            mVideoFile.delete();
            mVideoFile = null;
        }
        mLayout = null;
    }
}
