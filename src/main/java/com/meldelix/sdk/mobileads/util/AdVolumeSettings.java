package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Sets the music stream to the volume an ad asks for and puts the user's volume back afterwards.
 */
public class AdVolumeSettings {
    private static final int NOT_SAVED = -1;

    private final AudioManager mAudioManager;
    private int mSavedVolume = NOT_SAVED;

    public AdVolumeSettings(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @param volume fraction of the stream's maximum, 0 to 1.
     */
    public void setDesiredVolume(float volume) {
        if (mAudioManager == null) {
            return;
        }
        // Only the first call saves the user's volume, so repeated calls don't overwrite it with
        // an ad's volume.
        if (mSavedVolume == NOT_SAVED) {
            mSavedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        float clamped = Math.max(0f, Math.min(1f, volume));
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // For example, 0.5 of a maximum of 15 rounds to 8. Flags 0 changes the volume without
        // showing the volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(clamped * max), 0);
    }

    public void restoreVolume() {
        if (mAudioManager != null && mSavedVolume != NOT_SAVED) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume, 0);
            // Cleared so that the next ad saves the volume afresh.
            mSavedVolume = NOT_SAVED;
        }
    }
}
