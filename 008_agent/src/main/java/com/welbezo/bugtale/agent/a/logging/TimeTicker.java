/*
 * Keeps a cheap clock: the first tick and every 21st after read System.currentTimeMillis, and the
 * twenty between add 1000 each.
 */
package com.welbezo.bugtale.agent.a.logging;

public class TimeTicker {
  
  private static int tickLimit = 20;
  
  private static int tickCount = tickLimit + 1;
  
  public static long elapsedTime;
  
  public static void tick() {
    if (tickCount < tickLimit) {
      elapsedTime += 1000;
      tickCount++;
      return;
    }
    
    elapsedTime = System.currentTimeMillis();
    tickCount = 0;
  }
}
