/*
 * Stand-in for the host platform's Timer service: calls each listener on its own daemon thread
 * every timeout ms until it is removed.
 */
package com.zalnoren.stubs;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TimerStub implements Timer {

  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
    final Thread t = new Thread(r, "Timer");
    t.setDaemon(true);
    return t;
  });
  private final Map<List<Object>, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();

  public void addNotifyListener(TimerListener listener, int type, int priority, long timeout, int event) {
    tasks.put(List.of(listener, event), executor.scheduleAtFixedRate(() -> listener.timer(event),
        timeout, timeout, TimeUnit.MILLISECONDS));
  }

  public void removeListener(TimerListener listener, int event) {
    final ScheduledFuture<?> task = tasks.remove(List.of(listener, event));
    if (task != null) {
      task.cancel(false);
    }
  }
}
