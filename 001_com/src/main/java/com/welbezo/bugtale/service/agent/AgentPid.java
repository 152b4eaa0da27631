/*
 * Packs a client id and a process id into one 64-bit value and unpacks it again, with the client
 * id in the high 32 bits and the pid in the low 32 bits. Equality and hashing go by that packed
 * value, and toString shows the client part only when it is non-zero.
 */
package com.welbezo.bugtale.service.agent;

public class AgentPid {

    private final int pid;
    private final int clientId;
    private final long rawPid;

    public AgentPid(String pidStr) {
        this(Long.parseLong(pidStr));
    }

    public AgentPid(long pid) {
        // The int cast keeps only the low 32 bits, so raw 0x0000000500000007 gives pid 7, and the
        // next line gives clientId 5.
        this.pid = (int)(pid & 0xFFFFFFFF);
        // The shift is signed, but the int cast drops everything above bit 31, so only bits 32 to
        // 63 survive.
        this.clientId = (int)((pid >> 32) & 0xFFFFFFFF);
        this.rawPid = pid;
    }

    public AgentPid(int clientId, int pid) {
        this.pid = pid;
        this.clientId = clientId;
        this.rawPid = (((long)clientId) << 32) | ((long)pid);
    }

    public int getPid() {
        return this.pid;
    }

    public int getClientId() {
        return this.clientId;
    }

    public long getRawPid() {
        return this.rawPid;
    }

    @Override
    public int hashCode() {
        // Equal rawPid values always have equal clientId and pid, so this hash agrees with equals.
        return this.clientId ^ this.pid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AgentPid) {
            return this.rawPid == ((AgentPid) obj).rawPid;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // With pid 7 and clientId 5 this prints "7-00000005"; with clientId 0 it prints just "7".
        if (this.clientId == 0) {
            return String.format("%d", pid);
        } else {
            return String.format("%d-%08X", pid, clientId);
        }
    }
}
