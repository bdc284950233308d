/*
 * Web console page under the "resman" label for the resource log. GET serves the page template or
 * exports the data file as CSV, plain text or JSON. POST, selected by the last URI segment, starts
 * or stops the timer, empties the file, streams its raw contents, or reads and saves the manager's
 * policy. The file holds comma-terminated JSON objects, so every reader wraps it in square
 * brackets. All access to the file is made while holding the activator's `out` buffer, the same
 * lock its timer holds while writing.
 */
package com.zalnoren.mbs.impl.web.console.resman;

import com.zalnoren.mbs.web.common.Util;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Dictionary;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebConsolePlugin extends SimpleWebConsolePlugin {

  private static final String  LABEL = "resman";
  private static final String  TITLE = "%pluginTitle";
  private static final String[] CSS = new String[]
  {
      "/resman/res/site.css",
  };

  private final File store;
  private final Object lock;

  /**
   * Copy buffer for doData, used only while holding the lock.
   */
  private final byte[] buf = new byte[512];
  private final String template;
  private final Activator activator;

  WebConsolePlugin(final Activator activator) {
    super(LABEL, TITLE, CSS);
    this.activator = activator;
    this.store = activator.store;
    // Same monitor the activator holds while appending, so reads and resets never see a partial
    // write.
    this.lock = activator.out;
    // Loaded once at construction and served as-is by renderContent.
    this.template = readTemplateFile("/res/body.html");
  }

  protected final void renderContent(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    res.getWriter().print(template);
  }

  protected final void doPost(final HttpServletRequest req,
                              final HttpServletResponse resp)
      throws ServletException, IOException {

    resp.setContentType("text/javascript");
    String action = req.getRequestURI();
    // Takes the last path segment, so ".../resman/start" gives "start".
    action = action.substring(action.lastIndexOf('/') + 1);

    // Actions that return no data of their own, and unknown actions, reply with the timer state
    // "true" or "false".
    boolean writeTimer = true;

    if ("ping".equals(action)) // no-operation
    {
    }

    else if ("start".equals(action))  //$NON-NLS-1$
    {
      activator.startTimer();
    }

    else if ("stop".equals(action))  //$NON-NLS-1$
    {
      activator.stopTimer();
    }

    else if ("reset".equals(action))  //$NON-NLS-1$
    {
      synchronized (lock) {
        // Opening without append truncates the log to zero length.
        FileOutputStream fos = new FileOutputStream(store, false);
        fos.close();
      }
    }

    else if ("data".equals(action))  //$NON-NLS-1$
    {
      writeTimer = false;
      doData(resp);
    }

    else if ("getPolicy".equals(action))
    {
      writeTimer = false;
      doGetPolicy(resp);
    }

    else if ("savePolicy".equals(action))
    {
      doSavePolicy(req);
    }

    if (writeTimer) {
      resp.getWriter().print(activator.timerRunning);
    }
    resp.flushBuffer();
  }

  protected void doGet(final HttpServletRequest req,
                       final HttpServletResponse resp)
      throws ServletException, IOException {

    String action = req.getRequestURI();
    // Keeps the leading slash, so ".../resman/data.csv" gives "/data.csv".
    action = action.substring(action.lastIndexOf('/'));

    try {
      if ("/data.csv".equals(action)) {
        resp.setContentType("text/csv");
        addNoCacheHeaders(resp);
        exportCSV(resp.getWriter());
      } else if ("/data.txt".equals(action)) {
        resp.setContentType("text/plain");
        addNoCacheHeaders(resp);
        exportTXT(resp.getWriter());
      } else if ("/data.json".equals(action)) {
        resp.setContentType("text/javascript");
        loadJSONData().write(resp.getWriter());
      } else {
        super.doGet(req, resp);
      }
    } catch (final JSONException e) {
      // JSON errors from reading the log are reported as ServletException.
      throw new ServletException(e.toString());
    }
  }

  private final void doData(final HttpServletResponse resp)
      throws IOException
  {
    resp.setBufferSize(buf.length);
    final OutputStream os = resp.getOutputStream();
    synchronized (lock) {
      // A missing file gives an empty array, as loadJSONData does.
      if (!store.exists()) {
        os.write(EMPTY_ARRAY.toString().getBytes());
        return;
      }
      FileInputStream is = new FileInputStream(store);
      try {
        int len;
        // Brackets turn the comma-terminated entries into an array body.
        os.write('[');
        while ((len = is.read(buf)) > 0) {
          os.write(buf, 0, len);
        }
        os.write(']');
      }
      finally {
        is.close();
      }
    }
  }

  private final void doGetPolicy(final HttpServletResponse resp)
      throws IOException
  {
    final Dictionary props =
        activator.resourceManager.getPolicy();
    final JSONObject json = new JSONObject();

    // Keys are cast to String; JSON errors are rethrown as IOException to fit this method's
    // signature.
    for (Enumeration e = props.keys(); e.hasMoreElements();) {
      final String key = (String) e.nextElement();
      final Object val = props.get(key);
      try {
        json.put(key, val);
      } catch (final JSONException ex) {
        throw new IOException(ex.toString());
      }
    }
    resp.getWriter().print(json.toString());
  }

  private final void doSavePolicy(final HttpServletRequest req) {
    ExternalizableDictionary props = new ExternalizableDictionary();
    synchronized (props) {
      // Each request parameter becomes a policy entry with its first value only; the whole
      // dictionary is then passed to setPolicy.
      for (Enumeration e = req.getParameterNames(); e.hasMoreElements();) {
        final String key = (String) e.nextElement();
        final String val = req.getParameter(key);
        props.put(key, val);
      }
    }
    activator.resourceManager.setPolicy(props);
  }

  private static final JSONArray EMPTY_ARRAY = new JSONArray();

  /**
   * Imports the existing resource manager data log.
   *
   * @return resource data log objects
   * @throws IOException
   *           if failed to read the resource manager data log
   * @throws JSONException
   *           if the resource manager data log is corrupted
   */
  private final JSONArray loadJSONData() throws IOException, JSONException {
    synchronized (lock) {
      // A missing file gives the shared empty array rather than an error.
      if (!store.exists())
        return EMPTY_ARRAY;

      FileInputStream is = new FileInputStream(store);
      try {
        final String data = "[" + Util.loadText(is) + "]";
        return new JSONArray(data);
      } finally {
        is.close();
      }
    }
  }

  /**
   * Column order for CSV and the field order for the text export; "context_name" and
   * "context_bundles" appear only if an entry contains them.
   */
  private final static String[] CSVHEAD = new String[]
  {
      "ts",
      "context_name",
      "context_bundles",
      "num_violations",
      "cpu_usage",
      "disk_usage",
      "num_threads",
      "mem_used",
      "mem_free",
      "process_mem_used",
      "process_cpu_usage",
      "process_disk_usage",
      "process_num_threads",
  };

  private static final char CSV_DELIMITER = ';';
  private static final int TXT_ALIGN_COLUMN = 30;

  /**
   * Writes resource manager data log in CSV format
   *
   * @param writer
   *          the printer to write data log to
   *
   * @throws IOException
   *           if failed to read the resource manager data log
   * @throws JSONException
   *           if the resource manager data log is corrupted
   */
  private final void exportCSV(final PrintWriter writer)
      throws JSONException, IOException
  {
    JSONArray json = loadJSONData();
    //Print column names
    for (int i = 0; i < CSVHEAD.length; i++) {
      writer.print(escapeCSV(CSVHEAD[i]));
      writer.print(CSV_DELIMITER);
    }
    writer.println();
    //Print log values
    for (int idx = 0; json != null && idx < json.length(); idx++) {
      JSONObject elem = json.getJSONObject(idx);
      for (int i = 0; i < CSVHEAD.length; i++) {
        // A field missing from an entry gives an empty cell, so the columns stay aligned.
        writer.print(escapeCSV(elem.opt(CSVHEAD[i])));
        writer.print(CSV_DELIMITER);
      }
      writer.println();
    }

  }

  /**
   * Escapes value to be written in csv format
   *
   * @param toEscape
   *          the value to be escaped
   * @return the escaped value
   */
  private static final String escapeCSV(final Object toEscape) {
    // null becomes an empty cell; otherwise the value is quoted with each inner quote prefixed by
    // a backslash, so a"b becomes "a\"b".
    return null == toEscape ? "" : '"'
        + Util.replace(toEscape.toString(), "\"", "\\\"") + '"';
  }

  /**
   * Writes resource manager data log in human-readable format
   *
   * @param writer
   *          the printer to write data log to
   * @throws IOException
   *           if failed to read the resource manager data log
   * @throws JSONException
   *           if the resource manager data log is corrupted
   */
  private final void exportTXT(final PrintWriter writer)
      throws IOException, JSONException
  {
    JSONArray json = loadJSONData();
    for (int idx = 0; json != null && idx < json.length(); idx++) {
      JSONObject elem = json.getJSONObject(idx);
      for (int i = 0; i < CSVHEAD.length; i++) {
        String key = CSVHEAD[i];
        Object val = elem.opt(key);
        if (null != val) {
          if ("ts".equals(key)) {
            // The timestamp is labelled "time", padded by 30 - 4 = 26 spaces; keys of 30
            // characters or more get no padding.
            key = "time";
          }
          writer.print(key);
          for (int x = 0, xsize = TXT_ALIGN_COLUMN - key.length(); x < xsize; x++) {
            writer.print(' ');
          }
          writer.println(val);
        }
      }
      // Two line breaks after each entry leave a blank line between entries.
      writer.println();
      writer.println();
    }

  }

  /**
   * The exports reflect a file the timer keeps appending to, so clients and proxies are asked not
   * to cache them.
   */
  private static final void addNoCacheHeaders(final HttpServletResponse res) {
    res.addHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
    res.addHeader("Expires", "Mon, 2 Jul 2001 05:00:00 GMT");
    res.addHeader("Pragma", "no-cache");
  }

}
