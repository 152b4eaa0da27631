/*
 * Process-wide holder for the active ZeusRinger; getRinger returns null until setRinger has been
 * called.
 */
package com.welbezo.bugtale.service.zeus.ring;

public class ZeusRingerProvider {
    public static ZeusRingerProvider INSTANCE = new ZeusRingerProvider();
    
    private ZeusRinger ringer;
    
    private ZeusRingerProvider() {
        ringer = null;
    }
    
    public ZeusRinger getRinger() {
        return ringer;
    }
    
    public void setRinger(ZeusRinger ringer) {
        this.ringer = ringer;
    }
}
