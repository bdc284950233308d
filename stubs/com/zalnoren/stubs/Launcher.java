/*
 * Starts the host here: the real Felix framework, with the stand-in Timer and ResourceManager
 * services registered on it (unless -Dresman.stubs=false), then the bundles in the given folder
 * (HTTP service, Web Console and what they need) and last the resman bundle.
 * Arguments: <folder of host bundles> <resman bundle jar>.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.timer.Timer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public final class Launcher {

  public static void main(String[] args) throws Exception {
    start(new HashMap<>(), !"false".equals(System.getProperty("resman.stubs")), new File(args[0]),
        new File(args[1])).waitForStop(0);
  }

  /** Other framework properties are read from the system properties, e.g. -Dmbs.resman.monitor.time. */
  public static Framework start(Map<String, String> config, boolean stubs, File bundles, File resman)
      throws Exception {
    config.putIfAbsent(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
        "com.zalnoren.mbs.framework.resman,com.zalnoren.util.io,com.zalnoren.util.timer");
    config.put("org.apache.felix.http.host", "localhost");
    final Framework framework = new FrameworkFactory().newFramework(config);
    framework.start();
    final BundleContext context = framework.getBundleContext();
    if (stubs) {
      context.registerService(Timer.class, new TimerStub(), null);
      context.registerService(ResourceManager.class, new ResourceManagerStub(context), null);
    }
    final List<Bundle> installed = new ArrayList<>();
    for (final File jar : bundles.listFiles()) {
      installed.add(context.installBundle(jar.toURI().toString()));
    }
    installed.add(context.installBundle(resman.toURI().toString()));
    for (final Bundle bundle : installed) {
      bundle.start();
    }
    return framework;
  }
}
