/*
 * The jobs of the resman bundle, started by the README's host with the stand-in services, and the
 * rules they rest on.
 */
package com.zalnoren.mbs.impl.web.console.resman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.framework.resman.ResourceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class ResmanTest {

  /**
   * One framework for the whole class, so tests share the timer state, the data file and the
   * policy; each test that stops the timer starts it again before it ends.
   */
  private static Host host;

  @BeforeClass
  public static void start() throws Exception {
    // The contexts list mixes ";" and "," with blanks and an empty entry; the tick test below
    // expects the names trimmed, the empty entry skipped and "System Bundle" written first
    // although it is listed second.
    host = new Host(true, "mbs.resman.monitor.time", "100", "mbs.resourcelogger.autostart", "true",
        "mbs.resourcelogger.contexts", "org.apache.felix.log; System Bundle , ,org.owasp.encoder");
    // The page contains "resman-timer" once the console serves the plugin; until then the 404
    // throws, and waitFor retries.
    Host.waitFor(() -> host.http("GET", "resman", null).contains("resman-timer"));
  }

  @AfterClass
  public static void stop() throws Exception {
    host.stop();
  }

  /**
   * A POST with no body; the action is the last path segment and the answer is the text the bundle
   * returns.
   */
  private static String post(String action) throws Exception {
    return host.http("POST", "resman/" + action, null);
  }

  /** Stops the timer and waits out a tick that may be under way. */
  private static void quiet() throws Exception {
    // "false" means the timer no longer runs; 300 ms is three periods of the 100 ms monitor time,
    // so a tick under way has finished.
    assertEquals("false", post("stop"));
    Thread.sleep(300);
  }

  @Test
  public void pageRendersWithTitleAndCss() throws Exception {
    final String page = host.http("GET", "resman", null);
    assertTrue(page.contains("Resource Manager</title>"));
    assertTrue(page.contains("/resman/res/site.css"));
    // The CSS is served under the plugin's own res path.
    assertTrue(host.http("GET", "resman/res/site.css", null).contains("#resman-policy"));
  }

  @Test
  public void tickWritesConfiguredContextsSystemBundleFirstWithoutDroppedFields() throws Exception {
    post("start");
    // Six records means at least two ticks over the three configured contexts.
    Host.waitFor(() -> new JSONArray(post("data")).length() >= 6);
    final JSONArray records = new JSONArray(post("data"));
    final JSONObject first = records.getJSONObject(0);
    assertEquals("System Bundle", first.get("context_name"));
    assertTrue(first.has("process_mem_used") && first.has("ts") && first.has("num_threads"));
    assertEquals("org.apache.felix.log", records.getJSONObject(1).get("context_name"));
    assertEquals("org.owasp.encoder", records.getJSONObject(2).get("context_name"));
    // The process-wide figure is expected on the first record only, here the System Bundle's.
    assertFalse(records.getJSONObject(1).has("process_mem_used"));
    // ResourceManagerStub puts these fields into each allocation; the records must not carry them.
    for (final String dropped : new String[] {"context_bundles", "context_thread_group", "mem_free",
        "mem_total", "num_violations"}) {
      assertFalse(dropped, first.has(dropped));
    }
  }

  @Test
  public void postActionsAnswerTimerStateAndResetEmptiesTheLog() throws Exception {
    // start and ping answer "true" while the timer runs; after quiet() ping answers "false", and
    // reset leaves the timer stopped.
    assertEquals("true", post("start"));
    assertEquals("true", post("ping"));
    quiet();
    assertEquals("false", post("ping"));
    assertEquals("false", post("reset"));
    // reset truncates the data file to zero bytes, and the data action then gives an empty array.
    assertEquals(0, host.store().length());
    assertEquals("[]", post("data"));
    assertEquals("true", post("start"));
  }

  @Test
  public void exportsFormatTheRecords() throws Exception {
    quiet();
    // The timer is stopped, so nothing else writes here: two records in the store's form, each
    // followed by ",\n", the first with a quote in its name.
    Files.writeString(host.store().toPath(), "{\"ts\":1,\"context_name\":\"a\\\"b\",\"disk_usage\":5},\n{\"ts\":2},\n");
    // The export has 14 semicolon-separated columns: present values are quoted, an embedded quote
    // gets a backslash, and absent fields stay empty, e.g. disk_usage 5 lands in the sixth column.
    final String[] csv = host.http("GET", "resman/data.csv", null).split("\r?\n");
    assertTrue(csv[0].startsWith("\"ts\";\"context_name\";\"context_bundles\";"));
    assertEquals("\"1\";\"a\\\"b\";;;;\"5\";;;;;;;;", csv[1]);
    assertEquals("\"2\";;;;;;;;;;;;;", csv[2]);
    final String txt = host.http("GET", "resman/data.txt", null);
    // The text export puts one field per line with its label padded to 30 characters ("time" plus
    // 26 blanks, "context_name" plus 18), shows ts under "time", and separates records by two
    // blank lines.
    assertTrue(txt.startsWith("time" + " ".repeat(26) + "1" + System.lineSeparator()
        + "context_name" + " ".repeat(18) + "a\"b" + System.lineSeparator()));
    assertTrue(txt.contains(System.lineSeparator().repeat(3) + "time" + " ".repeat(26) + "2"));
    assertEquals(2, new JSONArray(host.http("GET", "resman/data.json", null)).length());
    // The timer is restarted for the tests that run after this one.
    post("start");
  }

  @Test
  public void fileErrorNamesTheDataFile() throws Exception {
    quiet();
    final File store = host.store();
    // Putting a directory where the data file belongs makes the next write fail; Log prints the
    // error to System.err at its default print level.
    store.delete();
    store.mkdir();
    final String err = Host.err(() -> {
      post("start");
      Thread.sleep(300);
      return null;
    });
    quiet();
    // The directory is empty, so delete() removes it and the timer can write again.
    store.delete();
    post("start");
    assertTrue(err, err.contains("Failed to write the resource data file " + store));
  }

  @Test
  public void policyIsSavedAndShownByThePrinter() throws Exception {
    // The policy is saved through query parameters; the answer gives its values back as text, and
    // the -1 for mem_used is expected not to show in the printer.
    post("savePolicy?action_policy=2&num_threads=5&mem_used=-1");
    final JSONObject policy = new JSONObject(post("getPolicy"));
    assertEquals("2", policy.get("action_policy"));
    assertEquals("5", policy.get("num_threads"));
    String status = host.http("GET", "status-Resource%20Manager.txt", null);
    final int contexts = host.framework.getBundleContext().getBundles().length;
    // The printer covers every context the ResourceManager lists, one per installed bundle here,
    // not just the three configured ones.
    assertTrue(status.contains("Status: printing information for " + contexts + " contexts"));
    assertTrue(status.indexOf("context 'System Bundle'") < status.indexOf("context 'org.owasp.encoder'"));
    // The saved text "2" is shown by name, and a limit line shows the configured figure followed
    // by the one in use.
    assertTrue(status.contains("  Action Policy: disable"));
    assertTrue(status.contains("  num_threads: 5 configured, "));
    assertFalse(status.contains("mem_used:"));

    final BundleContext context = host.framework.getBundleContext();
    final Hashtable numeric = new Hashtable();
    numeric.put("action_policy", 2);
    // This sets the policy on the service directly, bypassing the console, with an Integer instead
    // of text; the printer then shows "#2" instead of the name.
    context.getService(context.getServiceReference(ResourceManager.class)).setPolicy(numeric);
    status = host.http("GET", "status-Resource%20Manager.txt", null);
    assertTrue(status.contains("  Action Policy: #2"));
  }

  @Test
  public void bundleStopRemovesPageAndPrinterAndStopsTimer() throws Exception {
    // The timer is started first so that the stop has a running timer to end.
    post("start");
    host.resman().stop();
    final long length = host.store().length();
    assertNull(host.resman().getRegisteredServices());
    assertThrows(FileNotFoundException.class, () -> host.http("GET", "resman", null));
    Thread.sleep(300);
    // An unchanged file length 300 ms after the stop shows that no tick wrote after the bundle
    // stopped.
    assertEquals(length, host.store().length());
    host.resman().start();
    // The bundle is started again, and the test waits for its page so that later tests find it
    // served.
    Host.waitFor(() -> host.http("GET", "resman", null).contains("resman-timer"));
  }
}
