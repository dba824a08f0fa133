package com.meldelix.sdk.economy.core;

import java.io.Serializable;

/**
 * Receives the result of an API call.
 */
public interface ResponseListener<T> extends Serializable
{
   /**
    * May run on a background thread; ApiCall calls it from its own thread.
    */
   void onComplete(TaskResult<T> result);
}
