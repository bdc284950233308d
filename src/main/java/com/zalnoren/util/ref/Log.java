/*
 * The bundle's log: an error goes to the OSGi LogService when one is registered, and is printed to
 * the console (System.err) when its level, 1 for errors, is at most the print level.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public final class Log {

  private static final int ERROR = 1;

  private final String name;
  private final ServiceTracker logService;
  private int printLevel = ERROR;

  public Log(BundleContext context) {
    this.name = context.getBundle().getSymbolicName();
    this.logService = new ServiceTracker(context, LogService.class.getName(), null);
    logService.open();
  }

  public int getPrintLevel() {
    return printLevel;
  }

  public void setPrintLevel(int printLevel) {
    this.printLevel = printLevel;
  }

  public void error(String message, Throwable t) {
    final LogService service = (LogService) logService.getService();
    if (service != null) {
      service.log(LogService.LOG_ERROR, message, t);
    }
    if (ERROR <= printLevel) {
      System.err.println("[" + name + "] ERROR: " + message);
      if (t != null) {
        t.printStackTrace();
      }
    }
  }

  public void close() {
    logService.close();
  }
}
