/*
 * Stand-in for the host platform's ResourceManager service interface, which no registry serves:
 * only the members this bundle calls. The working stand-in is com.zalnoren.stubs.ResourceManagerStub.
 */
package com.zalnoren.mbs.framework.resman;

import com.zalnoren.util.io.ExternalizableDictionary;

import java.util.Dictionary;

public interface ResourceManager {

  String[] listContextNames();

  /** Resources a context uses now, or null for an unknown context. */
  ExternalizableDictionary getResourceAllocations(String context);

  /** Limits configured for a context. */
  Dictionary getResourceRequirements(String context);

  Dictionary getPolicy();

  void setPolicy(Dictionary policy);
}
