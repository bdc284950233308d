/*
 * Test helper: the README's host (Launcher) on a free port, with its own cache folder, and basic
 * HTTP calls to its web console as the default admin user.
 */
package com.zalnoren.mbs.impl.web.console.resman;

import com.zalnoren.stubs.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Each Host is its own framework on its own port and storage folder, so test classes do not share
 * state through the cache.
 */
final class Host {

  final Framework framework;
  private final int port;

  /**
   * The properties come as name, value pairs in turn, so their count must be even, or properties[i
   * + 1] runs past the end.
   */
  Host(boolean stubs, String... properties) throws Exception {
    // Binding port 0 lets the operating system pick a free port; the socket is closed at once so
    // that the HTTP service can bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    final Map<String, String> config = new HashMap<>();
    for (int i = 0; i < properties.length; i += 2) {
      config.put(properties[i], properties[i + 1]);
    }
    // Both lines come after the caller's pairs and win over them; the storage folder is named by
    // the port, e.g. target/felix-test-50123, and Launcher's putIfAbsent keeps it.
    config.put("org.osgi.service.http.port", String.valueOf(port));
    config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test-" + port);
    // The test run must set the resman.bundles and resman.bundle system properties, since new
    // File(null) throws NullPointerException.
    framework = Launcher.start(config, stubs, new File(System.getProperty("resman.bundles")),
        new File(System.getProperty("resman.bundle")));
  }

  /**
   * Gives null when no bundle has that symbolic name, and store() then fails with
   * NullPointerException.
   */
  Bundle resman() {
    for (final Bundle bundle : framework.getBundleContext().getBundles()) {
      if ("com.zalnoren.mbs.impl.web.console.resman".equals(bundle.getSymbolicName())) {
        return bundle;
      }
    }
    return null;
  }

  File store() {
    return resman().getDataFile("resourcedata.json");
  }

  /** Answers the body; a 404 throws FileNotFoundException. */
  String http(String method, String path, String form) throws IOException {
    final HttpURLConnection c =
        (HttpURLConnection) new URL("http://localhost:" + port + "/system/console/" + path).openConnection();
    c.setRequestMethod(method);
    // HTTP Basic credentials: "admin:admin" in Base64.
    c.setRequestProperty("Authorization",
        "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes()));
    if (form != null) {
      // setDoOutput must come before getOutputStream, which makes the request send a body; the
      // form is encoded in the platform default charset.
      c.setDoOutput(true);
      c.getOutputStream().write(form.getBytes());
    }
    try (InputStream in = c.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 50 ms for up to 15 s; an IOException, such as the FileNotFoundException of a
    // 404, counts as "not yet", while any other exception ends the wait at once.
    for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(50)) {
      try {
        if (condition.call()) {
          return;
        }
      } catch (IOException e) {
        // not served yet
      }
      // The deadline is checked after each attempt, so the condition is called at least once.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
    }
  }

  /** Runs the action and answers what it printed to System.err. */
  static String err(Callable<?> action) throws Exception {
    final PrintStream err = System.err;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush makes each println reach the buffer at once; only code that looks System.err up
    // after this swap is captured.
    System.setErr(new PrintStream(out, true));
    try {
      action.call();
      return out.toString();
    } finally {
      // The old stream comes back even when the action throws, so one failing test does not
      // silence later output.
      System.setErr(err);
    }
  }

  void stop() throws Exception {
    framework.stop();
    // Waits at most 10 s for the bundles to stop.
    framework.waitForStop(10000);
  }
}
