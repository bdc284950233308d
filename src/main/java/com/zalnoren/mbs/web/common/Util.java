/*
 * Text helpers for the web console plugins.
 */
package com.zalnoren.mbs.web.common;

import java.io.IOException;
import java.io.InputStream;

public final class Util {

  private Util() {
  }

  /** Reads the stream to its end in the platform default charset, the one the data file is written in. */
  public static String loadText(InputStream in) throws IOException {
    return new String(in.readAllBytes());
  }

  public static String replace(String text, String from, String to) {
    return text.replace(from, to);
  }
}
