/*
 * The bundle's log: a message is printed to the console (System.err) when its level, 1 for errors,
 * is at most the print level.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

public final class Log {

  private static final int ERROR = 1;

  private final String name;
  private int printLevel = ERROR;

  public Log(BundleContext context) {
    this.name = context.getBundle().getSymbolicName();
  }

  public int getPrintLevel() {
    return printLevel;
  }

  public void setPrintLevel(int printLevel) {
    this.printLevel = printLevel;
  }

  public void error(String message, Throwable t) {
    if (ERROR <= printLevel) {
      System.err.println("[" + name + "] ERROR: " + message);
      if (t != null) {
        t.printStackTrace();
      }
    }
  }

  public void close() {
  }
}
