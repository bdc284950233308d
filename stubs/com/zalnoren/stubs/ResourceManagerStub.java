/*
 * Stand-in for the host platform's ResourceManager service: one context per installed bundle (the
 * framework's own is "System Bundle"), with figures measured now from the JVM and the bundle's data
 * folder, and the policy that setPolicy stored as every context's requirements.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public final class ResourceManagerStub implements ResourceManager {

  private final BundleContext context;
  private volatile Hashtable policy = new Hashtable();

  public ResourceManagerStub(BundleContext context) {
    this.context = context;
  }

  private static String name(Bundle bundle) {
    return bundle.getBundleId() == 0 ? "System Bundle" : bundle.getSymbolicName();
  }

  public String[] listContextNames() {
    final Bundle[] bundles = context.getBundles();
    final String[] names = new String[bundles.length];
    for (int i = 0; i < bundles.length; i++) {
      names[i] = name(bundles[i]);
    }
    return names;
  }

  public ExternalizableDictionary getResourceAllocations(String name) {
    for (final Bundle bundle : context.getBundles()) {
      if (name.equals(name(bundle))) {
        final Runtime r = Runtime.getRuntime();
        final ExternalizableDictionary d = new ExternalizableDictionary();
        d.put("context_name", name);
        d.put("context_bundles", String.valueOf(bundle.getBundleId()));
        d.put("context_thread_group", Thread.currentThread().getThreadGroup().getName());
        d.put("num_threads", ManagementFactory.getThreadMXBean().getThreadCount());
        d.put("mem_total", r.totalMemory());
        d.put("mem_free", r.freeMemory());
        d.put("mem_used", r.totalMemory() - r.freeMemory());
        d.put("disk_usage", size(bundle.getDataFile("")));
        d.put("num_violations", violations(d));
        return d;
      }
    }
    return null;
  }

  private static long size(File file) {
    final File[] children = file == null ? null : file.listFiles();
    long size = file != null && file.isFile() ? file.length() : 0;
    for (int i = 0; children != null && i < children.length; i++) {
      size += size(children[i]);
    }
    return size;
  }

  /** Counts the figures above a limit of the policy; "-1" or a non-number is no limit. */
  private int violations(Dictionary used) {
    int n = 0;
    for (Enumeration e = policy.keys(); e.hasMoreElements();) {
      final Object key = e.nextElement();
      try {
        final long limit = Long.parseLong(String.valueOf(policy.get(key)));
        if (limit >= 0 && used.get(key) instanceof Number && ((Number) used.get(key)).longValue() > limit) {
          n++;
        }
      } catch (NumberFormatException ex) {
      }
    }
    return n;
  }

  public Dictionary getResourceRequirements(String name) {
    return new Hashtable(policy);
  }

  public Dictionary getPolicy() {
    return new Hashtable(policy);
  }

  public void setPolicy(Dictionary policy) {
    final Hashtable copy = new Hashtable();
    for (Enumeration e = policy.keys(); e.hasMoreElements();) {
      final Object key = e.nextElement();
      copy.put(key, policy.get(key));
    }
    this.policy = copy;
  }
}
