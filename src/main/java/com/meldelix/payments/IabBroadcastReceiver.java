package com.meldelix.payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Google Play's broadcast that the purchases changed and tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    /**
     * Fixed at construction. A null listener makes onReceive throw.
     */
    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // No intent data is passed on, so the listener must query the purchases itself.
        listener.receivedBroadcast();
    }
}
