/*
 * Web console configuration printer that lists each resource context's configured limits next to
 * its current allocations. It queries the activator's ResourceManager on every call, prints the
 * System Bundle first, then prints every other context once. Known fields are printed in FIELDS
 * order, and any leftover entries are shown as a single map.
 */
package com.zalnoren.mbs.impl.web.console.resman;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.webconsole.ConfigurationPrinter;

public final class Printer implements ConfigurationPrinter {

  private static final String SYSTEM_CONTEXT = "System Bundle";
  private final Activator activator;

  Printer(Activator activator) {
    this.activator = activator;
  }

  public String getTitle() {
    return "Resource Manager";
  }

  public void printConfiguration(final PrintWriter pw) {
    // The manager can leave while the printer stays registered.
    if (null == activator.resourceManager) {
      pw.println("Status: " + Messages.ERR_NO_RESMAN);
      return;
    }
    final String[] contexts = activator.resourceManager.listContextNames();

    // A null or empty list still prints the System Bundle section below.
    if (null != contexts && contexts.length > 0) {
      pw.print("Status: printing information for ");
      pw.print(contexts.length);
      pw.println(" contexts");
    }
    else {
      pw.println("Status: no resource contexts available!");
    }
    pw.println();

    // Printed unconditionally; the loop skips it to avoid a second section.
    print(pw, SYSTEM_CONTEXT);
    for (int i = 0; contexts != null && i < contexts.length; i++) {
      final String ctx = contexts[i];
      if (null != ctx && !SYSTEM_CONTEXT.equals(ctx)) {
        print(pw, ctx);
      }
    }
  }

  /**
   * Resource Manager fields.
   */
  final static String[] FIELDS =
  { "num_threads",
      "num_sockets",
      "num_violations",
      "intermediate_violation",
      "disk_usage",
      "open_files",
      "write_count",
      "cpu_usage",
      "new_mem_size",
      "old_mem_size",
      "mem_free",
      "mem_used",
      "mem_total",
  };

  /**
   * Copies into a mutable map so that print can remove entries as it outputs them.
   */
  private static final Map toMap(Dictionary dict) {
    if (null == dict || dict.isEmpty()) {
      return Collections.EMPTY_MAP;
    }
    final Map ret = new HashMap();
    for (Enumeration e = dict.keys(); e.hasMoreElements();) {
      final Object key = e.nextElement();
      ret.put(key, dict.get(key));
    }
    return ret;
  }

  /**
   * Only String codes match, so "2" gives "disable", while "7" or an Integer 2 gives "#7" or "#2".
   */
  private static final String policyName(Object num) {
    if (num.equals("1")) {
      return "stop";
    }
    if (num.equals("2")) {
      return "disable";
    }
    if (num.equals("3")) {
      return "uninstall";
    }
    if (num.equals("4")) {
      return "blacklist";
    }

    return "#" + num;
  }

  private void print(final PrintWriter pw, final String context) {
    pw.print("Resource Information for context '");
    pw.print(context);
    pw.println('\'');

    final Map req =
        toMap(activator.resourceManager.getResourceRequirements(context));
    final Map alloc =
        toMap(activator.resourceManager.getResourceAllocations(context));

    // Entries are removed as they are printed, so what remains in req and alloc after the field
    // loop is the unprinted rest.
    Object tGroup = alloc.remove("context_thread_group");
    if (null != tGroup) {
      pw.print("  Thread Group: ");
      pw.println(tGroup);
    }

    Object bundles = alloc.remove("context_bundles");
    if (null != bundles) {
      pw.print("  Bundles: ");
      pw.println(bundles);
    }

    Object policy = req.remove("action_policy");
    if (null != policy) {
      pw.print("  Action Policy: ");
      pw.println(policyName(policy));
    }

    req.remove("context_thread_group");
    req.remove("context_bundles");
    req.remove("context_name");
    alloc.remove("context_name");
    alloc.remove("action_policy");//skip action policy


    for (int i = 0; i < FIELDS.length; i++) {
      final String key = FIELDS[i];
      final Object valReq = req.remove(key);
      final Object valAlloc = alloc.remove(key);
      print(pw, key, valReq, valAlloc);
    }

    if (!req.isEmpty()) {
      pw.print("  Other configured policy: ");
      pw.println(req);
    }

    if (!alloc.isEmpty()) {
      pw.print("  Other allocated resources: ");
      pw.println(alloc);
    }

    pw.println();
  }

  private final void print(PrintWriter pw,
                           final Object key,
                           final Object valReq,
                           final Object valAlloc) {
    // A configured value of "-1" hides the field entirely, even if something is allocated.
    if ("-1".equals(valReq))
      return;

    // Example: req "10" and alloc "3" print "  num_threads: 10 configured, 3 allocated".
    if (valReq != null || valAlloc != null) {
      pw.print("  ");
      pw.print(key);
      pw.print(": ");

      if (valReq != null) {
        pw.print(valReq);
        pw.print(" configured");
      }

      if (valAlloc != null) {
        if (valReq != null) {
          pw.print(", ");
        }

        pw.print(valAlloc);
        pw.print(" allocated");
      }
      pw.println();
    }
  }

}
