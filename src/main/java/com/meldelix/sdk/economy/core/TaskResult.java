package com.meldelix.sdk.economy.core;

/**
 * The result of an API call: the response, and the error when the call failed.
 */
public class TaskResult<T>
{
   private final T mResult;
   private final MeldelixError mError;

   /**
    * Result and error are independent: either, both or neither may be null.
    */
   public TaskResult(T result, MeldelixError error)
   {
      mResult = result;
      mError = error;
   }

   public T getResult()
   {
      return mResult;
   }

   public MeldelixError getError()
   {
      return mError;
   }

   @Override
   public String toString()
   {
      return "TaskResult{result=" + mResult + ", error=" + mError + "}";
   }
}
