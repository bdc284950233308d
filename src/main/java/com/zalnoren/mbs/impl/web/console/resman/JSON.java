/*
 * Writes a map as one JSON object, the form in which Activator records each context.
 */
package com.zalnoren.mbs.impl.web.console.resman;

import java.util.Map;

import org.json.JSONObject;

final class JSON {

  private JSON() {
  }

  static void json(Map map, StringBuffer out) {
    out.append(new JSONObject(map));
  }
}
