/*
 * Holds up to three observers of one frame and notifies them in insertion order on enter, leave or
 * unwind. Leave and unwind also clear the slots and detach the list from the frame.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.memory.FrameNode;

public class ObserverList extends FrameNode {
  public final FrameObserver[] observers = new FrameObserver[3];
  public int observerCount = 0;

  public boolean addObserver(FrameObserver obs) {
    // A full list rejects the observer and returns false.
    if (observerCount == observers.length) {
      return false;
    }

    observers[observerCount++] = obs;
    return true;
  }

  public void methodEnter() {
    for (int c = 0; c < observerCount; c++) {
      observers[c].onEnter();
    }
  }

  public void methodLeave(Frame frame) {
    for (int c = 0; c < observerCount; c++) {
      observers[c].onLeave();
      observers[c] = null;
    }

    frame.observers = null;
  }

  public void methodUnwind(Frame frame) {
    for (int c = 0; c < observerCount; c++) {
      observers[c].onUnwind();
      observers[c] = null;
    }

    frame.observers = null;
  }
}
