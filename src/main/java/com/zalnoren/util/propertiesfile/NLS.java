/*
 * Base of the Messages classes: fills their public static String fields from a properties file.
 */
package com.zalnoren.util.propertiesfile;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Properties;

public class NLS {

  protected NLS() {
  }

  /**
   * Loads "<bundleName>.properties" (dots as slashes) through the class's loader and sets each
   * public static String field to the entry of its name; a missing entry leaves the field's name.
   */
  public static void initializeMessages(String bundleName, Class clazz) {
    final Properties messages = new Properties();
    try (InputStream in = clazz.getClassLoader().getResourceAsStream(bundleName.replace('.', '/') + ".properties")) {
      if (in != null) {
        messages.load(in);
      }
      for (final Field field : clazz.getFields()) {
        if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
          field.set(null, messages.getProperty(field.getName(), field.getName()));
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException(bundleName, e);
    }
  }

  /** Fills {0} in the message with the argument. */
  public static String fmt(String message, Object arg) {
    return MessageFormat.format(message, arg);
  }
}
