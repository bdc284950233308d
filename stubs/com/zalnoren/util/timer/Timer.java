/*
 * Stand-in for the host platform's Timer service interface, which no registry serves: only the
 * members this bundle calls. The working stand-in is com.zalnoren.stubs.TimerStub.
 */
package com.zalnoren.util.timer;

public interface Timer {

  /** Calls listener.timer(event) every timeout ms until removeListener(listener, event). */
  void addNotifyListener(TimerListener listener, int type, int priority, long timeout, int event);

  void removeListener(TimerListener listener, int event);
}
