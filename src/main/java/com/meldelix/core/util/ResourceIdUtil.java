package com.meldelix.core.util;

/**
 * Looks up a resource id by name in an R class.
 */
public class ResourceIdUtil {
  /**
   * @param className R class holding the id, e.g. "com.meldelix.slots.mobile.R$drawable"
   * @param name field name of the resource
   */
  public static int getResourceId(String className, String name) throws Exception {
    // getInt(null) works because R fields are static. A missing class or field throws.
    return Class.forName(className).getField(name).getInt(null);
  }
}
