/*
 * Assigns a value to an object's field found by name, turning off Java access checks first so that
 * private fields can be written.
 */
package com.meldelix.sdk.economy.core;

import java.lang.reflect.Field;

/**
 * Sets fields by name, final ones included (used when deserializing).
 */
public class ReflectionUtils
{
   public static void setObjectField(Object object, String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException
   {
      getField(object, fieldName).set(object, value);
   }

   public static void setIntField(Object object, String fieldName, int value) throws NoSuchFieldException, IllegalAccessException
   {
      getField(object, fieldName).setInt(object, value);
   }

   private static Field getField(Object object, String fieldName) throws NoSuchFieldException
   {
      // Only fields declared on the object's runtime class are found; a field inherited from a
      // superclass raises NoSuchFieldException.
      Field field = object.getClass().getDeclaredField(fieldName);
      field.setAccessible(true);
      return field;
   }
}
