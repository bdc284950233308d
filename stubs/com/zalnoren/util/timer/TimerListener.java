/*
 * Stand-in for the host platform's TimerListener interface, which no registry serves.
 */
package com.zalnoren.util.timer;

public interface TimerListener {

  void timer(int event);
}
