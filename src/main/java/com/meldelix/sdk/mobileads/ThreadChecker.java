package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Little class to check what thread you are on. Asserts exceptions and
 * error logs if configured properly. Set the MAIN_THREAD variable to the main
 * thread and you can call {@link com.meldelix.sdk.mobileads.ThreadChecker#assertOnMainThread()} to
 * verify that
 *
 */
class ThreadChecker {
    private static final String LOG_TAG = ThreadChecker.class.getSimpleName();

    public static boolean enableThreadLogs = false;
    public static boolean enableThreadErrors = false;
    public static Thread MAIN_THREAD;

    public static class IllegalThreadError extends Error {
        private static final long serialVersionUID = 3965061260233210476L;

        public IllegalThreadError(Thread expectedThread) {
            super("Wrong Thread : " + Thread.currentThread().getName() + " Expected : " + (expectedThread == null ? "null" : expectedThread.getName()));
        }
    }

    public static void assertOnThread(Thread expectedThread) {
        // A null expected thread, as when MAIN_THREAD was never set, always fails this check,
        // since the current thread is never null.
        if (Thread.currentThread() != expectedThread) {
            assertFailed(new IllegalThreadError(expectedThread), "onThread " + (expectedThread == null ? "null" : expectedThread.getName()));
        }
    }

    public static void assertOnUiThread() {
        assertOnMainThread();
    }

    public static void assertOnMainThread() {
        assertOnThread(MAIN_THREAD);
    }

    @SuppressWarnings("RedundantIfStatement")
    private static void assertFailed(Error e, String failureMessage) {
        // A failed check is silent unless logging or errors are switched on; with both on, the
        // error is logged before it is thrown. Throwing an Error rather than an exception lets it
        // escape ordinary catch blocks.
        if (e instanceof IllegalThreadError) {
            if (enableThreadLogs) {
                AdLog.e(LOG_TAG, "ASSERT: " + failureMessage, e);
            }
            if (enableThreadErrors) {
                throw e;
            }
        }
    }
}
