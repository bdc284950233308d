/*
 * Reads framework properties (BundleContext.getProperty) with defaults.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public final class PropertyUtils {

  private PropertyUtils() {
  }

  /**
   * Per the OSGi rules, BundleContext.getProperty looks in the framework's own properties first
   * and then in the system properties, so a -D setting is found too; only null falls back to the
   * default.
   */
  public static String getProperty(BundleContext context, String name, String def) {
    final String value = context.getProperty(name);
    return value == null ? def : value;
  }

  public static Integer getInteger(BundleContext context, String name, int def) {
    // Surrounding blanks are trimmed, so " 100 " gives 100, but any other non-number throws
    // NumberFormatException; the default goes in as text and parses back, e.g. 100 becomes "100"
    // and then 100 again.
    return Integer.valueOf(getProperty(context, name, String.valueOf(def)).trim());
  }

  public static boolean getBoolean(BundleContext context, String name) {
    // An absent property gives false, and only "true" in any case gives true, so "yes" or "1" is
    // false.
    return Boolean.parseBoolean(getProperty(context, name, "false").trim());
  }
}
