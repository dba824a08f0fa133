package com.meldelix.sdk.economy.core;

/**
 * Static manager for the HTTP client builder used within the SDK.
 */
public class EconomyHttpClientBuilderManager
{
   /**
    * The HTTP client builder used to generate HTTP sessions for the
    * Meldelix API.
    */
   private static EconomyHttpClientBuilder mHttpClientBuilder = new EconomyHttpClientBuilderDefault();

   /**
    * @return the managed HTTP client builder (used by ApiCalls to create a client)
    */
   public static EconomyHttpClientBuilder GetHttpClientBuilder()
   {
      // Never null, since both the initial value and the setter fall back to the default builder.
      return mHttpClientBuilder;
   }

   /**
    * Assigns a HTTP client builder implementation.
    *
    * @param httpBuilder Pass an HTTP client builder implementation that you wish to use to
    * construct client instances, or pass null to use the default builder.
    */
   public static void setHttpClientBuilder(EconomyHttpClientBuilder httpBuilder)
   {
      if (httpBuilder == null)
      {
         // Passing null restores the default builder rather than leaving no builder in place.
         mHttpClientBuilder = new EconomyHttpClientBuilderDefault();
      }
      else
      {
         mHttpClientBuilder = httpBuilder;
      }
   }
}
