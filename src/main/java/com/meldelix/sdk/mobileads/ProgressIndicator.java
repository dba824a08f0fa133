package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldelix.sdk.mobileads.model.AdContent;

/**
 * Class to manage displaying progress for a {@link AdContent.ProgressType}
 * @see AdContent.ProgressType
 */
public class ProgressIndicator {
    private RelativeLayout mParent;
    private View mAnimatedView;
    private AdContent.ProgressType mProgressType;
    private TextView mTimerLabel;
    private ProgressBar mPowerBar;
    private Animation mTimerAnimation;
    private int mDuration;
    private Context mContext;

    /**
     * Initializes the view. Must be called before {@link #update(float)}
     * @param parent The parent view. This view is used to add/remove subviews.
     * @param type The {@link AdContent.ProgressType} to set up.
     * @param duration The total duration in milliseconds.
     */
    public void initialize(RelativeLayout parent, AdContent.ProgressType type, int duration) {
        // The type must be non-null; a null type fails here at equals.
        mParent = parent;
        mProgressType = type;
        mDuration = duration;

        mContext = mParent.getContext();

        // For a type other than TIMER or POWER_BAR, nothing is inflated, and update does nothing.
        if (mProgressType.equals(AdContent.ProgressType.TIMER)) {
            setupTimer();
        } else if (mProgressType.equals(AdContent.ProgressType.POWER_BAR)) {
            setupPowerBar();
        }
    }

    /**
     * Sets up the power bar for this view.
     */
    private void setupPowerBar() {
        LayoutInflater factory = LayoutInflater.from(mContext);
        // Inflating with attachToRoot true returns the parent, so the power bar is found inside
        // mParent.
        RelativeLayout viewToAdd = (RelativeLayout) factory.inflate(AdResource.layout.power_bar.id(mContext), mParent, true);
        mPowerBar = (ProgressBar) viewToAdd.findViewById(AdResource.id.powerBar.id(mContext));
    }

    /**
     * Sets up for a timer type countdown and sets an initial value.
     */
    private void setupTimer() {
        LayoutInflater factory = LayoutInflater.from(mContext);
        RelativeLayout viewToAdd = (RelativeLayout) factory.inflate(AdResource.layout.timer.id(mContext), mParent, true);
        // This uses the static R id, unlike the other lookups, which resolve ids through
        // AdResource.
        mTimerLabel = (TextView) viewToAdd.findViewById(R.id.timerLabel);

        // Integer division rounds down, so a duration of 4999 ms starts at 4. Under one second,
        // the label keeps its layout text.
        int initialSeconds = mDuration / 1000;
        if (initialSeconds > 0) {
            setTimerLabel(initialSeconds);
        }

        Drawable progressColor = mContext.getResources().getDrawable(AdResource.drawable.timer_circle.id(mContext));
        mAnimatedView = viewToAdd.findViewById(AdResource.id.timerAnimationView.id(mContext));
        setBackgroundUniversal(mAnimatedView, progressColor);
        mTimerAnimation = AnimationUtils.loadAnimation(mContext, AdResource.anim.timer_rotate.id(mContext));
        mAnimatedView.startAnimation(mTimerAnimation);
    }

    /**
     * Updates the timer or power bar based on the {@link AdContent.ProgressType}
     * @param progress Current time for the progress indicator.
     */
    public void update(float progress) {
        if (mProgressType != null) {
            if (mProgressType.equals(AdContent.ProgressType.TIMER)) {
                // progress is elapsed milliseconds. For example, a duration of 10000 with progress
                // 2500 leaves 7500, which shows as "07".
                int currentDuration = mDuration - (int) progress;
                int currentSeconds = currentDuration / 1000;
                setTimerLabel(currentSeconds);
            }
            else if (mProgressType.equals(AdContent.ProgressType.POWER_BAR)) {
                // Normalize the progress
                float normalizedProgress = (progress / mDuration) * 100;
                mPowerBar.setProgress((int)normalizedProgress);
            }
        }
    }

    /**
     * Pause the progress.
     */
    public void pause() {
       if (mProgressType != null && mProgressType.equals(AdContent.ProgressType.TIMER)) {
            // Resetting the animation rewinds its rotation. Nothing here starts it again.
            mTimerAnimation.reset();
        }
    }

    /**
     * Stop the progress indicator.
     */
    public void stop() {
        if (mProgressType != null && mProgressType.equals(AdContent.ProgressType.TIMER)) {
            mTimerAnimation.reset();
        }
    }

    @SuppressLint("NewApi")
    /**
     * Used to set the background drawable on a view within an SDK version.
     * @param view The {@link View} to set the new background on.
     * @param background The new background.
     */
    private void setBackgroundUniversal(View view, Drawable background) {
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    /**
     * Stamps the current seconds label. Formatted as 00, 01, 02 etc.
     * @param seconds The value to set.
     */
    private void setTimerLabel(int seconds) {
        // Pads to two digits. Negative values, from progress beyond the duration, show as "-1" and
        // so on.
        mTimerLabel.setText(String.format("%02d", seconds));
    }
}
