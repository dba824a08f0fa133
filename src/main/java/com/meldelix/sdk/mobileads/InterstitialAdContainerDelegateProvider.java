package com.meldelix.sdk.mobileads;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

/**
 * Lets a full-screen container find the controller that opened it: the controller registers as
 * a delegate and passes its id to the dialog or, in an intent extra, to the activity. Delegates
 * are held weakly, so a forgotten controller can still be collected.
 */
class InterstitialAdContainerDelegateProvider {

    /**
     * A registered delegate's id.
     */
    static class InterstitialAdContainerDelegateId {
        private final int mId;

        /**
         * Private, so ids come only from onDelegateCreated.
         */
        private InterstitialAdContainerDelegateId(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    private static final SparseArray<WeakReference<InterstitialAdContainerDelegate>> sDelegates =
            new SparseArray<WeakReference<InterstitialAdContainerDelegate>>();
    /**
     * Starts at 1 because 0 is what the activity reads when the extra is missing.
     */
    private static int sNextId = 1;

    /**
     * Synchronized on the class, as the static map and counter may be touched from several
     * threads.
     */
    static synchronized InterstitialAdContainerDelegateId onDelegateCreated(InterstitialAdContainerDelegate delegate) {
        int id = sNextId++;
        // After the controller is collected, the entry stays until onDelegateDestroyed, but
        // getDelegate returns null for it.
        sDelegates.put(id, new WeakReference<InterstitialAdContainerDelegate>(delegate));
        return new InterstitialAdContainerDelegateId(id);
    }

    static synchronized void onDelegateDestroyed(InterstitialAdContainerDelegateId delegateId) {
        sDelegates.remove(delegateId.getId());
    }

    /**
     * @return the delegate, or null when it was destroyed or never registered.
     */
    static synchronized InterstitialAdContainerDelegate getDelegate(int id) {
        WeakReference<InterstitialAdContainerDelegate> ref = sDelegates.get(id);
        return ref == null ? null : ref.get();
    }
}
