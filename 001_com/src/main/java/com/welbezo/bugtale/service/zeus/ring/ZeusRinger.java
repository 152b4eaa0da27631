/*
 * Assigns ring ids to classes and advances the current ring; ZeusSimpleRinger implements it.
 */
package com.welbezo.bugtale.service.zeus.ring;

import com.welbezo.bugtale.service.zeus.agent.ZeusAgent;
import com.welbezo.bugtale.service.zeus.anchor.ZeusAnchors;
import com.welbezo.bugtale.service.zeus.clazz.ZeusClass;

public interface ZeusRinger {
    long getRingId(ZeusAnchors anchors, ZeusAgent agent, ZeusClass clazz);
    long incRingId();
    
    String singleLineStats();
}
