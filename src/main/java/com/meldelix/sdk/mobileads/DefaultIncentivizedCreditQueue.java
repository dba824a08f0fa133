/*
 * Keeps incentivized credits in persistent storage and keeps handing each pending one to the
 * AdsDelegate on the main thread until it is reported processed or reaches the configured retry
 * limit. All storage, reporting and retry work runs on a background HandlerThread through
 * CreditHandler, which receives messages for new credits, periodic resends, processed credits, and
 * pause and resume. start must run before the other methods, because it creates the handler they
 * post to, and start also begins the periodic resend loop. Pause and resume are sent as messages
 * too, so they take effect in order with work already queued.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.meldelix.sdk.mobileads.adengine.PendingCreditStorage;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

class DefaultIncentivizedCreditQueue implements IncentivizedCreditQueue {
    
    private static final String LOG_TAG = DefaultIncentivizedCreditQueue.class.getSimpleName();
    
    private CreditHandler mCreditHandler;
    private PendingCreditStorage mCreditStorage;
    
    private HandlerThread mCreditThread;
    private Handler mMainHandler;
    
    private final AdReportService mReportService;
    private final AdConfiguration mConfiguration;
    
    DefaultIncentivizedCreditQueue(AdReportService reportService, AdConfiguration configuration) {
        mReportService = reportService;
        mConfiguration = configuration;
    }
    
    @Override
    public void start(Context context, AdsDelegate adsDelegate) {
        // Delegate callbacks are posted to this main-looper handler, so processCredit runs on the
        // UI thread rather than on the credit thread.
        mMainHandler = new Handler(context.getMainLooper());
        mCreditStorage = PendingCreditStorage.getSharedStorage(context);
        
        mCreditThread = new HandlerThread("AdsIncentivizedCreditThread", Process.THREAD_PRIORITY_BACKGROUND);
        mCreditThread.start();
        mCreditHandler = new CreditHandler(mCreditStorage, mReportService, mConfiguration, mCreditThread.getLooper(), mMainHandler);
        mCreditHandler.setAdsDelegate(adsDelegate);
        // Begins the resend loop: each QUEUE message resends every stored credit and then
        // schedules the next QUEUE message.
        mCreditHandler.sendEmptyMessage(CreditHandler.MESSAGE_TYPE_QUEUE);
    }

    @Override
    public void destroy() {
        // The null checks let destroy be called before start, or more than once, without throwing.
        if (mCreditHandler != null) {
            // Pending messages are dropped before the thread quits, which also cancels the
            // self-rescheduling QUEUE message.
            mCreditHandler.removeCallbacksAndMessages(null);
            mCreditHandler = null;
        }
        if (mCreditThread != null) {
            mCreditThread.quit();
            mCreditThread = null;
        }
        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }
    }
    
    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {
        mCreditHandler.setAdsDelegate(adsDelegate);
    }

    @Override
    public void addCredit(IncentivizedCredit credit) {
        // A credit that is null or lacks required fields is ignored: it is never stored, sent or
        // reported.
        if (credit != null && credit.hasRequiredFields()) {
            mCreditHandler.sendMessage(mCreditHandler.obtainMessage(CreditHandler.MESSAGE_TYPE_IMMEDIATE, credit));
        }
    }
    
    @Override
    public void onCreditProcessed(IncentivizedCredit credit) {
        if (AdLog.isEnabled())
            AdLog.d(LOG_TAG, "Removing credit for rewardClaim: " + credit.getRewardClaim());
        // Removal goes through the handler, so it is ordered after any save of the same credit
        // that is already queued on the credit thread.
        mCreditHandler.sendMessage(mCreditHandler.obtainMessage(CreditHandler.MESSAGE_TYPE_PROCESSED, credit));
    }

    @Override
    public List<IncentivizedCredit> getCredits() {
        // Before start there is no storage, so an empty list is returned.
        if (mCreditStorage == null) {
            return new ArrayList<IncentivizedCredit>();
        }
        return mCreditStorage.getPendingCredits();
    }
    
    @Override
    public void pause() {
        mCreditHandler.pause();
    }

    @Override
    public void resume() {
        mCreditHandler.resume();
    }
    
    private static class CreditHandler extends Handler {
        
        public static final int MESSAGE_TYPE_QUEUE    = 1;
        public static final int MESSAGE_TYPE_IMMEDIATE= 2;
        public static final int MESSAGE_TYPE_PAUSE    = 3;
        public static final int MESSAGE_TYPE_RESUME   = 4;
        public static final int MESSAGE_TYPE_PROCESSED= 5;
        
        private final PendingCreditStorage mCreditStorage;
        private final AdReportService mReportService;
        private final AdConfiguration mConfiguration;
        private AdsDelegate mDelegate;
        private boolean mPaused;
        private boolean mPendingSend;
        private final Handler mMainHandler;
        
        public CreditHandler(PendingCreditStorage creditStorage, AdReportService reportService, AdConfiguration configuration, Looper looper, Handler mainHandler) {
            super(looper);
            mCreditStorage = creditStorage;
            mReportService = reportService;
            mConfiguration = configuration;
            mMainHandler = mainHandler;
        }

        public void setAdsDelegate(AdsDelegate adsDelegate) {
            mDelegate = adsDelegate;
        }
        
        public void pause() {
            sendEmptyMessage(MESSAGE_TYPE_PAUSE);
        }
        
        public void resume() {
            sendEmptyMessage(MESSAGE_TYPE_RESUME);
        }

        private void runOnMainThread(Runnable delegateCredit) {
            mMainHandler.post(delegateCredit);
        }
        
        /**
         * Each pass resends every stored credit, and sendNotification counts each attempt, so a
         * credit that is never processed drops out once its count reaches the retry limit.
         */
        private void handleQueuedCredits() {
            List<IncentivizedCredit> creditList = mCreditStorage.getPendingCredits();
            
            if (creditList != null) {
                for (IncentivizedCredit credit : creditList) {
                    sendNotification(credit);
                    
                    if (AdLog.isEnabled())
                        AdLog.d(LOG_TAG, "Notification sent for rewardClaim: " + credit.getRewardClaim());
                }
            }
        }
        
        private void sendNotification(final IncentivizedCredit credit) {
            // The flag becomes true only once a delegate exists and its callback has been posted,
            // and it is reported as the last argument.
            boolean ftuThankYouNotified = false;
            try {
                final AdsDelegate delegate = mDelegate;
                if (delegate != null) {
                    // Ensure we delegate credit from the main thread
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runs later on the main thread; the credit stays stored until
                            // onCreditProcessed removes it or the retry limit is reached.
                            delegate.processCredit(credit);
                        }
                    });
                    ftuThankYouNotified = true;
                    mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(), credit.getNotificationCount(), false, ftuThankYouNotified);
                } else {
                    mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(), credit.getNotificationCount(), false, ftuThankYouNotified);
                    if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, "No delegate configured to receive Incentivized Credit notifications");
                    }
                }
                
            } finally {
                // Because this is in finally, the attempt is counted and the credit is saved or
                // removed even if reporting throws. For example, with a limit of 3 and a count
                // starting at 0, addCredit makes it 1 (saved), the next QUEUE pass makes it 2
                // (saved), and the pass after that makes it 3, so the credit is removed.
                credit.incrementNotificationCount();
                if (credit.getNotificationCount() >= mConfiguration.getIncentivizedCreditRetryLimit()) {
                    mCreditStorage.removeCredit(credit);
                    // The final report passes true and checks the delegate again at this point.
                    mReportService.reportIncentivizedCreditNotify(credit.getAdSlotName(), credit.getNotificationCount(), true, mDelegate != null);
                } else {
                    mCreditStorage.saveCredit(credit);
                }
            }
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case(MESSAGE_TYPE_QUEUE):
                    // While paused, the next QUEUE message is not scheduled, so the loop stops
                    // until RESUME restarts it.
                    if (mPaused) {
                        // defer the send until we are resumed
                        mPendingSend = true;
                        if (AdLog.isEnabled())
                            AdLog.i(LOG_TAG, "Deferred sending of credits, service is paused");
                    } else {
                        handleQueuedCredits();
                        // The retry interval is configured in seconds and converted here to
                        // milliseconds.
                        sendEmptyMessageDelayed(CreditHandler.MESSAGE_TYPE_QUEUE, mConfiguration.getIncentivizedCreditRetryInterval()*1000L);
                    }
                    break;
                case(MESSAGE_TYPE_IMMEDIATE):
                    if (msg.obj instanceof IncentivizedCredit) {
                        IncentivizedCredit creditToProcess = (IncentivizedCredit) msg.obj;
                        // The credit is stored before it is notified, so if it is not processed
                        // the QUEUE loop picks it up again.
                        mCreditStorage.saveCredit(creditToProcess);
                        sendNotification(creditToProcess);
                    } else {
                        if (AdLog.isEnabled())
                            AdLog.e(LOG_TAG, "Unexpected object type passed to credit handler: "+ msg.obj);
                    }
                    break;
                case(MESSAGE_TYPE_PAUSE):
                    mPaused = true;
                    break;
                case(MESSAGE_TYPE_RESUME):
                    mPaused = false;
                    if (mPendingSend) {
                        mPendingSend = false;
                        // Any QUEUE message already waiting is dropped first, so only one resend
                        // loop runs after resume.
                        removeMessages(MESSAGE_TYPE_QUEUE);
                        sendEmptyMessage(MESSAGE_TYPE_QUEUE);
                    }
                    break;
                case(MESSAGE_TYPE_PROCESSED):
                    if (msg.obj instanceof IncentivizedCredit) {
                        IncentivizedCredit creditToProcess = (IncentivizedCredit) msg.obj;
                        // The processed report is sent before the credit is taken out of storage.
                        mReportService.reportIncentivizedCreditProcessed(creditToProcess.getAdSlotName());
                        mCreditStorage.removeCredit(creditToProcess);
                    } else {
                        if (AdLog.isEnabled())
                            AdLog.e(LOG_TAG, "Unexpected object type passed to credit handler: "+ msg.obj);
                    }
                    break;
                default:
                    // Shouldn't hit here, but just in case...
                    super.handleMessage(msg);
                    break;
            }
        }
    }

}
