package com.meldelix.sdk.push;

import com.meldelix.api.PushNotification.PushNotificationResponseListener;

/**
 * Callbacks of the push manager's calls: the same contract as the API client's listener,
 * onSuccess(T) or onError(String).
 */
public interface PushResponseListener<T> extends PushNotificationResponseListener<T> {
}
