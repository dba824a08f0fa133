/*
 * Creates the anonymous, Facebook and Google Play channels and forwards every activity result to
 * each of them in list order; GooglePlayChannel acts only on its own request codes or a
 * reconnect-required result.
 */
package com.meldelix.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Vector;

public class SocialNetworkManager {
    private static Vector<SocialNetworkChannel> mChannels = new Vector<SocialNetworkChannel>();

    /**
     * Calling this twice adds a second set of channels, and GooglePlayChannel.Instance then points
     * at the newer one.
     */
    public static void initialize(Context context, Activity parentActivity) {
        mChannels.add(new AnonymousChannel(context));
        mChannels.add(new FacebookChannel(context, parentActivity));
        mChannels.add(new GooglePlayChannel(context, parentActivity));
    }

    public static void onActivityResult(int requestCode, int responseCode, Intent intent) {
        for (SocialNetworkChannel channel: mChannels){
            channel.onActivityResult(requestCode, responseCode, intent);
        }
    }
}
