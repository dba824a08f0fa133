/*
 * Describes a failed API call by the domain it arose in, a numeric code and a message; the fields
 * are fixed at construction and shown only through toString.
 */
package com.meldelix.sdk.economy.core;

/**
 * An error of an API call, by where it arose.
 */
public class MeldelixError
{
   public static enum Domain
   {
      INTERNAL, HTTP, API, PLUGIN
   }

   private final Domain mDomain;
   private final int mCode;
   private final String mMessage;

   public MeldelixError(Domain domain, int code, String message)
   {
      mDomain = domain;
      mCode = code;
      mMessage = message;
   }

   @Override
   public String toString()
   {
      return "MeldelixError{domain=" + mDomain + ", code=" + mCode + ", message=" + mMessage + "}";
   }
}
