/*
 * Static message strings, which NLS.initializeMessages fills from the messages resource bundle
 * when the class loads.
 */
package com.zalnoren.mbs.impl.web.console.resman;

import com.zalnoren.util.propertiesfile.NLS;

public class Messages extends NLS {
  private static final String BUNDLE_NAME =
      "com.zalnoren.mbs.impl.web.console.resman.messages"; //$NON-NLS-1$

  public static String  ERR_EMPTY_CONTEXTS_PROP;
  public static String  ERR_NO_CONTEXTS_PROP;
  public static String  ERR_NO_RESMAN;
  public static String  ERR_NO_TIMER;
  public static String FILE_ERROR;
  public static String SERVLET_ERROR;
  public static String STORE_ERROR;

      static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
      }

  /**
   * Only the static fields are used, so no instances are made.
   */
  private Messages() {
  }
}
