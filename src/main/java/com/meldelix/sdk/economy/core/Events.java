/*
 * Routes SDK events to registered Java listeners and, for session events, to native code as a pair
 * of integers. A broadcast receiver turns platform connectivity and media intents into
 * NETWORK_AVAILABLE and EXTERNAL_STORAGE_AVAILABLE events that carry a Boolean. Platform events
 * only arrive after registerReceiver is called with a context. BaseApiCall sends SESSION_EXPIRED
 * here with the expired session. The listener list and the registered flag are shared state, and
 * the synchronized methods guard them.
 */
package com.meldelix.sdk.economy.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-element enum gives one shared instance, Events.INSTANCE, which the receiver and
 * BaseApiCall both use.
 */
public enum Events
{
   INSTANCE;
   /**
    * Class logging tag.
    */
   private static final String LOG_TAG = "Events";
   /**
    * These integers are what native code receives; changing a value changes the meaning of events
    * on the native side.
    */
   private static final int JNI_EVENT_SESSION_CHANGED = 0;
   private static final int JNI_EVENT_SESSION_EXPIRY = 1;
   private static final int JNI_EVENT_SESSION_CHANGED_TYPE_INVALID = 0;
   private static final int JNI_EVENT_SESSION_CHANGED_TYPE_LOGIN_ANONYMOUS = 1;
   private static final int JNI_EVENT_SESSION_CHANGED_TYPE_LOGIN_SOCIAL = 2;
   private static final int JNI_EVENT_SESSION_EXPIRY_TYPE_EXPIRED = 0;

   /**
    * SESSION_CHANGED carries a Session or null, SESSION_EXPIRED carries a Session, and the network
    * and storage events carry a Boolean.
    */
   protected static enum EventType
   {
      SESSION_CHANGED, SESSION_EXPIRED, NETWORK_AVAILABLE, EXTERNAL_STORAGE_AVAILABLE
   }
   /**
    * The list of event listeners.
    */
   private List<EventListener> mListeners = new ArrayList<EventListener>();
   /**
    * Broadcast receiver used to receive platform events (network and external storage).
    */
   private BroadcastReceiver mBroadcastReceiver = new EventBroadcastReceiver();
   /**
    * Initialized state of the event broadcast receiver.
    */
   private boolean mIsInitialized = false;

   /**
    * Implemented in native code; if no native library provides it, calling it throws
    * UnsatisfiedLinkError, which sendNotification catches.
    */
   private native void sendJNINotification(int eventType, int eventExtraDetail);

   /**
    * Broadcast receiver used to translate platform events into API events.
    */
   private class EventBroadcastReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String broadcastAction = intent.getAction();

         // Network state change
         if(broadcastAction.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))
         {
            // Without a context no notification is sent
            if(context != null)
            {
               ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
               // getActiveNetworkInfo returns null when there is no active network, and that case
               // is reported as unavailable.
               NetworkInfo info = cm.getActiveNetworkInfo();

               if((info != null) && (info.isConnected()))
               {
                  Events.INSTANCE.sendNotification(EventType.NETWORK_AVAILABLE, Boolean.valueOf(true));
               }
               else
               {
                  Events.INSTANCE.sendNotification(EventType.NETWORK_AVAILABLE, Boolean.valueOf(false));
               }
            }
         }
         // External storage state change
         else if(broadcastAction.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)
               || broadcastAction.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
               || broadcastAction.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)
               || broadcastAction.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
               || broadcastAction.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED))
         {
            // Only a mount reports storage as available; a bad removal, eject, unmount or removal
            // all report false.
            if(broadcastAction.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED))
            {
               Events.INSTANCE.sendNotification(EventType.EXTERNAL_STORAGE_AVAILABLE, Boolean.valueOf(true));
            }
            else
            {
               Events.INSTANCE.sendNotification(EventType.EXTERNAL_STORAGE_AVAILABLE, Boolean.valueOf(false));
            }
         }
      }
   }

   protected synchronized void registerReceiver(Context context)
   {
      // The flag stops the receiver from being registered a second time when this is called
      // repeatedly.
      if((mIsInitialized == false) && (context != null))
      {
         // Listen for network state changes
         Context contextApplication = context.getApplicationContext();
         IntentFilter intentFilterNetwork = new IntentFilter();
         intentFilterNetwork.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

         // Listen for the external storage state changes
         IntentFilter intentFilterMedia = new IntentFilter();
         intentFilterMedia.addAction(Intent.ACTION_MEDIA_MOUNTED);
         intentFilterMedia.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
         intentFilterMedia.addAction(Intent.ACTION_MEDIA_EJECT);
         intentFilterMedia.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
         intentFilterMedia.addAction(Intent.ACTION_MEDIA_REMOVED);
         // Media intents carry a file URI, and a filter with a data scheme only matches intents
         // that have data, so connectivity intents (which have none) need their own filter.
         intentFilterMedia.addDataScheme("file");

         // One receiver is registered under both filters, so one unregisterReceiver call later
         // removes both registrations.
         contextApplication.registerReceiver(mBroadcastReceiver, intentFilterNetwork);
         contextApplication.registerReceiver(mBroadcastReceiver, intentFilterMedia);

         mIsInitialized = true;
      }
   }

   protected synchronized void unregisterReceiver(Context context)
   {
      if((mIsInitialized == true) && (context != null))
      {
         // The application context is used here as in registerReceiver, so unregistering matches
         // the registration whichever context the caller passes.
         Context contextApplication = context.getApplicationContext();
         contextApplication.unregisterReceiver(mBroadcastReceiver);

         mIsInitialized = false;
      }
   }

   public synchronized void sendNotification(EventType type, Object data)
   {
      // Send notification to Java listeners
      for(EventListener listener : new ArrayList<EventListener>(mListeners))
      {
         // The loop walks a copy of the list, so a listener that adds or removes listeners during
         // its callback does not disturb the iteration.
         listener.onEventReceived(type, data);
      }

      // Send the notification over JNI as an event type and detail pair of integers
      try
      {
         int jniEventType = 0;
         int jniEventDetail = 0;

         // For example, an anonymous session change sends (0, 1), a social one sends (0, 2), a
         // null session sends (0, 0), and an expiry sends (1, 0).
         switch(type)
         {
            case SESSION_CHANGED:
               jniEventType = JNI_EVENT_SESSION_CHANGED;
               // data must be a Session or null here; any other type throws ClassCastException,
               // which is not caught, after the Java listeners have already been notified.
               Session session = (Session) data;
               if(session != null)
               {
                  jniEventDetail = (session.isAnonymous() ? JNI_EVENT_SESSION_CHANGED_TYPE_LOGIN_ANONYMOUS
                        : JNI_EVENT_SESSION_CHANGED_TYPE_LOGIN_SOCIAL);
               }
               else
               {
                  jniEventDetail = JNI_EVENT_SESSION_CHANGED_TYPE_INVALID;
               }
               break;
            case SESSION_EXPIRED:
               jniEventType = JNI_EVENT_SESSION_EXPIRY;
               jniEventDetail = JNI_EVENT_SESSION_EXPIRY_TYPE_EXPIRED;
               break;
            // Network and storage events have no native event type and are not sent to native code.
            default:
               // Returning skips the native call; the Java listeners were already notified above.
               return;
         }

         sendJNINotification(jniEventType, jniEventDetail);
      }
      catch(UnsatisfiedLinkError e)
      {
         // A missing native implementation is logged and not rethrown, so Java listeners keep
         // working.
         EconomyLog.i(LOG_TAG, "UnsatisfiedLinkError, native Meldelix API event listeners will not receive EventType notifications: "
               + e.toString());
      }
   }

   public synchronized void addListener(EventListener listener)
   {
      if(listener == null)
      {
         EconomyLog.w(LOG_TAG, "Cannot add a null Meldelix event listener");
      }
      else
      {
         // A listener already in the list, by equals, is not added again, so each receives an
         // event once.
         if(!mListeners.contains(listener))
         {
            mListeners.add(listener);
         }
      }
   }

   public synchronized void removeListener(EventListener listener)
   {
      if(listener == null)
      {
         EconomyLog.w(LOG_TAG, "Attempt to remove a null Meldelix event listener is invalid, and will be ignored");
      }
      else
      {
         // Removing a listener that is not in the list leaves the list unchanged.
         mListeners.remove(listener);
      }
   }

   public synchronized void removeAllListeners()
   {
      mListeners.clear();
   }

   public boolean isExternalStorageAvailable()
   {
      return PathSpec.StorageType.EXTERNAL.isAvailable();
   }

   public boolean isExternalStorageWritable()
   {
      return PathSpec.StorageType.EXTERNAL.isWritable();
   }

   public boolean isNetworkAvailable(Context context)
   {
      boolean obtainStatus = false;
      ConnectivityManager cm;
      if(context == null)
      {
         EconomyLog.w(LOG_TAG, "Network availability check will return false, supplied context is null");
      }
      else
      {
         cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo info = cm.getActiveNetworkInfo();
         // This makes the same check as the receiver, but synchronously, so callers get the
         // current state without waiting for a broadcast.
         if((info != null) && (info.isConnected()))
         {
            obtainStatus = true;
         }
      }

      return obtainStatus;
   }
}
