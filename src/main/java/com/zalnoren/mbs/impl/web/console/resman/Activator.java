/*
 * Records resource-manager usage over time: it tracks a ResourceManager and a Timer service and,
 * on each timer tick, appends one JSON object per resource context to the bundle's data file, each
 * followed by ",\n". start reads configuration and creates the file before the tracker is opened.
 * The web console plugin and configuration printer are registered only if both services are
 * already present at that point. The `out` buffer doubles as the lock shared with
 * WebConsolePlugin, so file writes, resets and reads never interleave.
 */
package com.zalnoren.mbs.impl.web.console.resman;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.felix.webconsole.ConfigurationPrinter;
import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator,
    TimerListener, ServiceTrackerCustomizer
{

  private final Runtime runtime = Runtime.getRuntime();

  private Log log;
  /**
   * Matches a service whose objectClass is either ResourceManager or Timer, as
   * "(|(objectClass=<ResourceManager>)(objectClass=<Timer>))".
   */
  private static final String FILTER = "(|(" + Constants.OBJECTCLASS + '='
      + ResourceManager.class.getName() + ")(" + Constants.OBJECTCLASS
      + '=' + Timer.class.getName() + "))";
  private BundleContext context;
  private ServiceTracker tracker;
  private ServiceReference timerRef;
  private ServiceReference resmanRef;
  private Timer            timer;

  ResourceManager          resourceManager;
  /**
   * Event id given to addNotifyListener and removeListener; both calls must pass the same value.
   */
  private int              timeEvent;
  private long             timeout;
  /**
   * Context names from configuration, or null to query every context on each tick.
   */
  private ArrayList        contexts;
  private boolean          autostart;
  File                     store;
  final StringBuffer       out       = new StringBuffer();
  final HashMap            entry     = new HashMap();
  private SimpleWebConsolePlugin webConsolePlugin;
  private ServiceRegistration printerReg;

  private final Object     timerLock = new Object();
  boolean                  timerRunning = false;

  public void start(BundleContext context) throws Exception {
    this.context = context;
    // Truncating the clock to int just yields some event id.
    this.timeEvent = (int) System.currentTimeMillis();
    // Must run before the tracker opens, because the data file and timeout it sets are used once
    // services arrive.
    setup(context);

    log = new Log(context);
    tracker = new ServiceTracker(context, context.createFilter(FILTER), this);
    tracker.open();

    // tracker.open has already delivered any services registered now, so this tests only what was
    // present at start.
    if (resourceManager == null) {
      logVisible(log, Messages.ERR_NO_RESMAN);
    } else if (timer == null) {
      logVisible(log, Messages.ERR_NO_TIMER);
    } else {
      if (autostart) {
        startTimer();
      }
      this.webConsolePlugin = new WebConsolePlugin(this).register(context);
      this.printerReg = context.registerService(ConfigurationPrinter.SERVICE, new Printer(this), null);
    }

  }

  /**
   * Sets the print level to 1 for just this message, then restores the caller's level.
   */
  static final void logVisible(Log log, String msg) {
    final int printLevel = log.getPrintLevel();
    log.setPrintLevel(1);
    log.error(msg, null);
    log.setPrintLevel(printLevel);
  }

  public void stop(BundleContext context) throws Exception {
    if (null != printerReg) {
      printerReg.unregister();
      printerReg = null;
    }
    if (webConsolePlugin != null) {
      webConsolePlugin.unregister();
      webConsolePlugin = null;
    }

    // Closing the tracker calls removedService for each tracked service, which also stops the
    // timer.
    if (tracker != null) {
      tracker.close();
      tracker = null;
    }

    if (log != null) {
      log.close();
      log = null;
    }
  }

  //TimerListener
  public void timer(int event) {
    FileOutputStream fos = null;
    try {
      // A configured list is reordered in place; otherwise a fresh list is built from the manager
      // on each tick.
      ArrayList contexts = this.contexts;
      if (contexts == null) {
        contexts = new ArrayList();
        contexts.addAll(Arrays.asList(resourceManager.listContextNames()));
      }

      // Moves "System Bundle" to the front, so its entry is written first when present.
      if (contexts.remove("System Bundle")) {
        contexts.add(0, "System Bundle");
      }

      // Same object as WebConsolePlugin's lock.
      synchronized (out) {
        // Appends when the file exists; if it was deleted, writing starts a new file.
        fos = new FileOutputStream(store, store.exists());
        ExternalizableDictionary res;
        // The map is cleared for each context and refilled from a copy taken while the dictionary
        // is locked.
        final ResourceManager resourceManager = this.resourceManager;
        for (int i = 0, size = contexts.size(); i < size; i++) {
          final String name = (String) contexts.get(i);
          try {
            if ((res = resourceManager.getResourceAllocations(name)) != null) {
              entry.clear();
              synchronized (res) {
                for (Enumeration e = res.keys(); e.hasMoreElements();) {
                  final Object key = e.nextElement();
                  entry.put(key, res.get(key));
                }
              }

              entry.put("ts", new Long(System.currentTimeMillis()));
              if ("System Bundle".equals(name)) {
                entry.put("process_mem_used",
                    new Long(runtime.totalMemory() - runtime.freeMemory()));
              }
              // Drops fields that are not logged; "process_mem_used" is added only for the System
              // Bundle.
              entry.remove("context_bundles");
              entry.remove("context_thread_group");
              entry.remove("mem_free");
              entry.remove("mem_total");
              entry.remove("num_violations");

              out.setLength(0);
              JSON.json(entry, out);
              out.append(",\n");

              // Bytes use the platform default charset.
              fos.write(out.toString().getBytes());
              out.setLength(0);
            }

          }
          catch (final Throwable t) {
            // A failure for one context is logged, and the loop goes on to the next context.
            log.error(NLS.fmt(Messages.STORE_ERROR, name), t);
          }
        }
      }
    }
    catch (Throwable t) {
      log.error(NLS.fmt(Messages.FILE_ERROR, store), t);
    }
    finally {
      try {
        if (fos != null) {
          fos.close();
        }
      } catch (final Throwable t) {
      }
    }
  }

  public void modifiedService(ServiceReference reference, Object service) {}

  public synchronized Object addingService(ServiceReference reference)
  {
    Object ret = null;
    // Services are taken only while at least one reference is unset; returning null makes the
    // tracker ignore the service.
    if ((timerRef == null) || (resmanRef == null)) {
      Object service = context.getService(reference);
      if (service instanceof Timer) {
        ret = this.timer = (Timer) service;
        timerRef = reference;
      }
      if (service instanceof ResourceManager)
      {
        ret = this.resourceManager = (ResourceManager) service;
        resmanRef = reference;
      }
    }
    return ret;
  }

  public synchronized void removedService(ServiceReference reference,
                                          Object service) {
    // References are compared by identity with the ones stored in addingService.
    if (reference == timerRef) {
      stopTimer();
      timer = null;
      timerRef = null;
    }
    if (reference == resmanRef) {
      resmanRef = null;
      resourceManager = null;

    }
  }

  /**
   * Start scheduled storing of resource allocations
   */
  final void startTimer() {
    synchronized (timerLock) {
      // timerLock and the flag keep repeated start requests from registering the listener twice.
      if ((timer != null) && !timerRunning) {
        timer.addNotifyListener(this, 5, 1, timeout, timeEvent);
        timerRunning = true;
      }
    }
  }

  /**
   * Stop scheduled storing of resource allocations
   */
  final void stopTimer() {
    synchronized (timerLock) {
      // Cleared even when no timer is present, so the console then reports the timer as stopped.
      timerRunning = false;
      if (timer != null) {
        timer.removeListener(this, timeEvent);
      }
    }
  }

  private final void setup(BundleContext context)
      throws Exception
  {

    // Tick interval, defaulting to 60 * 1000 = 60000.
    this.timeout =
        PropertyUtils.getInteger(context, "mbs.resman.monitor.time", 60
            * 1000).intValue();
    this.autostart =
        PropertyUtils.getBoolean(context, "mbs.resourcelogger.autostart");
    final String ctx =
        PropertyUtils.getProperty(context,
            "mbs.resourcelogger.contexts",
            null);
    if (ctx != null) {
      ArrayList contexts = new ArrayList();
      // Splits on commas or semicolons and trims, so "System Bundle; app" gives ["System Bundle",
      // "app"].
      for (final StringTokenizer tok = new StringTokenizer(ctx, ",;"); tok
          .hasMoreTokens();) {
        contexts.add(tok.nextToken().trim());
      }
      // An empty result leaves contexts null, meaning every context is logged.
      if (!contexts.isEmpty()) {
        this.contexts = contexts;
      }
    }

    this.store =
        context.getDataFile("resourcedata.json");
    // The file is created up front so it exists before the first tick or the first read.
    if (!store.exists()) {
      store.createNewFile();
    }
  }
}
