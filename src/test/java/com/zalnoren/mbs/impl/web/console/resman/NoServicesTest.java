/*
 * Starting the resman bundle where the ResourceManager or Timer service is missing, and with a
 * contexts property that names none.
 */
package com.zalnoren.mbs.impl.web.console.resman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.stubs.ResourceManagerStub;
import com.zalnoren.stubs.TimerStub;
import com.zalnoren.util.timer.Timer;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class NoServicesTest {

  private Host host;
  private String err;

  @Before
  public void start() throws Exception {
    err = Host.err(() -> host = new Host(false, "mbs.resman.monitor.time", "100",
        "mbs.resourcelogger.autostart", "true", "mbs.resourcelogger.contexts", ",;"));
  }

  @After
  public void stop() throws Exception {
    host.stop();
  }

  /**
   * Stopping and starting the bundle runs its start-up again with whatever services are registered
   * now, and gives what that printed to System.err.
   */
  private String restart() throws Exception {
    return Host.err(() -> {
      host.resman().stop();
      host.resman().start();
      return null;
    });
  }

  /**
   * The store holds records joined by commas, so wrapping it in brackets reads it as one JSON
   * array.
   */
  private JSONArray records() throws Exception {
    return new JSONArray("[" + Files.readString(host.store().toPath()) + "]");
  }

  @Test
  public void startWithoutServicesNamesTheMissingOne() throws Exception {
    // With both services absent, the message names the ResourceManager, and the bundle registers
    // nothing.
    assertTrue(err, err.contains(Messages.ERR_NO_RESMAN));
    assertNull(host.resman().getRegisteredServices());
    final BundleContext context = host.framework.getBundleContext();
    // Only the ResourceManager is added, so after the restart the missing Timer is reported, and
    // still nothing is registered.
    context.registerService(ResourceManager.class, new ResourceManagerStub(context), null);
    err = restart();
    assertTrue(err, err.contains(Messages.ERR_NO_TIMER));
    assertNull(host.resman().getRegisteredServices());
  }

  @Test
  public void emptyContextsListLogsEveryContext() throws Exception {
    final BundleContext context = host.framework.getBundleContext();
    context.registerService(Timer.class, new TimerStub(), null);
    context.registerService(ResourceManager.class, new ResourceManagerStub(context), null);
    restart();
    assertNotNull(host.resman().getRegisteredServices());
    // ResourceManagerStub has one context per installed bundle, so the first "contexts" records
    // must carry as many distinct names, i.e. one tick covered every context.
    final int contexts = context.getBundles().length;
    Host.waitFor(() -> records().length() >= contexts);
    final JSONArray records = records();
    final Set<Object> names = new HashSet<>();
    for (int i = 0; i < contexts; i++) {
      names.add(records.getJSONObject(i).get("context_name"));
    }
    assertEquals(contexts, names.size());
  }
}
