/*
 * Implements TVMOperations by forwarding frame bookkeeping to Frame and AbstractFrame, allocating
 * frames and locals holders by AllocTag, and exposing the slot descriptors of Frame, LeafFrame and
 * the locals classes. Its hash methods start from the thread's stack hash sh$, or from the current
 * Frame in f$ when sh$ is zero. They mix in hashSeeds for the context type and the hit value. When
 * TT.config.hashDepth is nonzero, they XOR in the thread's strength context.
 */
package com.welbezo.bugtale.agent.runtime.hooks.v2;

import com.welbezo.bugtale.agent.a.logging.FC;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.a.logging.TVMOperations;
import com.welbezo.bugtale.agent.memory.FrameNode;
import com.welbezo.bugtale.agent.instrument2.ReferenceStrengthUtil;
import com.welbezo.bugtale.agent.instrument2.SlotDescriptor;

/**
 * The static initializer registers an instance with TT as soon as this class loads.
 */
public class TVMOperationsImpl extends TVMOperations {
    static {
        TT.registerTVMOperations(new TVMOperationsImpl());
    }

    /**
     * Calls each of the four Frame entry points once, using -1, null and zero arguments.
     */
    public void initializeNativeMethods() {
        Frame.fFL2(-1, 0L);
        Frame.gFI(-1, null);
        Frame.rLT(-1, null, null, -1, 0);
        Frame.sCHIC(-1, null);
    }

    public long getFrameId(int frameTypeThreadId, String methodName) {
        return Frame.gFI(frameTypeThreadId, methodName);
    }

    public void registerLocalsTable(int maxVar, int[] ctr, String[] local_vars_types, int arg_count, int argbuf_len) {
        Frame.rLT(maxVar, ctr, local_vars_types, arg_count, argbuf_len);
    }

    public void setClassHasInvokeCalls(int hash, String fid) {
        Frame.sCHIC(hash, fid);
    }

    public void fixFramesList(int count, long frames) {
        Frame.fFL2(count, frames);
    }

    /**
     * Unlike the other overload, this one goes to Frame.reportDeepStack, not fFL2.
     */
    public void fixFramesList(int count, Thread t) {
        Frame.reportDeepStack(count, t);
    }

    /**
     * Casts to Frame, so a FrameNode of any other class throws ClassCastException.
     */
    public void popToMe(FrameNode f) {
        Frame frame = (Frame) f;
        frame.unwindTo();
    }

    public void popToMe(long idx) {
        AbstractFrame.unwindToSerial(idx);
    }

    public void popAll() {
        AbstractFrame.popAllFrames();
    }

    /**
     * When sh$ is 0, the base is built from the frame: intLocalCount at bits 48 and 32, with ctx
     * ORed in below. The seed for contextType and then the value are each mixed in with a
     * left-7/right-57 step, so contextType must be a valid hashSeeds index.
     */
    public long hashHitBasic(Thread thread, int contextType, long value) {
        Frame frame = (Frame) thread.f$;
        long hash = thread.sh$;
        if (hash == 0L) {
            hash = ((long) frame.intLocalCount << 48 | (long) frame.intLocalCount << 32 | frame.ctx);
        }

        hash = (hash << 7 ^ hash >> 57) ^ hashSeeds[contextType];

        hash = (hash << 7 ^ hash >> 57) ^ value;

        if (TT.config.hashDepth != 0) {
            hash ^= ReferenceStrengthUtil.getStrengthContext(thread);
        }
        return hash;
    }

    /**
     * Builds the same base as hashHitBasic, but passes sh$ as localHash. So when the base had to
     * come from the frame, localHash is 0 and the local mixing is skipped.
     */
    public long hashHitExtended(Thread thread, int contextType, long value) {
        long stackBase = thread.sh$;
        if (stackBase == 0L) {
            Frame frame = (Frame) thread.f$;
            stackBase = (long) frame.intLocalCount << 48 | (long) frame.intLocalCount << 32 | frame.ctx;
        }

        return hashHitExtendedCommon(thread, stackBase, contextType, value, thread.sh$);
    }

    /**
     * Mixes the base with the type seed using a left-53/right-11 step. Ids above 255 are mixed in
     * directly. For smaller ids, a nonzero localHash is XORed in, shifted by the id's low six
     * bits. A byte fold then picks one of 32 nativeHashKeys.
     */
    public long hashHitExtendedCommon(Thread thread, long stackBase, int type, long encodedThreadId, long localHash) {
        long hash = (stackBase << 53 ^ stackBase >> 11) ^ hashSeeds[type];

        // local and call hash
        if (encodedThreadId > 255) {
            hash = (hash << 53 ^ hash >> 11) ^ encodedThreadId;
        } else {
            if (localHash != 0) {
                // For example, encodedThreadId 70 takes the small-id path with a shift of 70 & 63
                // = 6.
                int local = (int) (encodedThreadId & 63);
                hash ^= localHash << local;
                hash ^= localHash >> (64 - local);
            }
        }

        // fold the hash bytes into a bucket index
        int i = (int) ((hash >> 56) & 0xff);
        i ^= (int) ((hash >> 48) & 0xff);
        i ^= (int) ((hash >> 47) & 0xff);
        i ^= (int) ((hash >> 32) & 0xff);
        i ^= (int) ((hash >> 31) & 0xff);
        i ^= (int) ((hash >> 16) & 0xff);
        i ^= (int) ((hash >> 8) & 0xff);
        i ^= (int) (hash & 0xff);
        int bucketIndex = i & 31;

        hash = (hash << 53 ^ hash >> 11) ^ nativeHashKeys[bucketIndex];
        // XORs the bucket number into the top byte, so bucket 5 flips bits 56 and 58.
        hash ^= ((long) bucketIndex) << 56;

        if (TT.config.hashDepth != 0) {
            hash ^= ReferenceStrengthUtil.getStrengthContext(thread);
        }
        return hash;
    }

    /**
     * Walks up to the given depth from the current Frame along next; a positive
     * TT.config.hashDepth replaces the argument. A null frame or a depth of 0 yields 0.
     */
    public long hashStack(Thread thread, int historyDepth) {
        int _historyDepth = historyDepth;
        if (TT.config.hashDepth > 0) {
            _historyDepth = TT.config.hashDepth;
        }
        long hash = 0L;
        int cnt = 0;
        Frame frame = (Frame) thread.f$;
        while (cnt < _historyDepth && frame != null) {
            long hashArg = (frame.ctx << 32) | (frame.intLocalCount & 0xffffffffL);
            // The frame's position goes in the low six bits, so equal frames at different depths
            // mix differently; positions 0 to 63 fit those bits.
            hashArg = (hashArg << 6) | cnt;
            hash = (hash << 7 ^ hash >> 57) ^ hashArg;
            cnt++;
            frame = (Frame) frame.next;
        }

        return hash;
    }

    public boolean isHitless(Object f) {
        return ((Frame) f).isHitless();
    }

    /**
     * Returns a fresh object for the tag; FRAME and LEAFFRAME go through FC's factories, and any
     * tag not listed returns null.
     */
    public FrameNode newInstance(AllocTag type) {
        switch (type) {
            case FRAME:
                return frameInstance();
            case LEAFFRAME:
                return leafFrameInstance();
            case INVALID_FRAME:
                return new PlainFrame();
            case INT_LOCALS:
                return new IL();
            case FLOAT_LOCALS:
                return new FL();
            case LONG_LOCALS:
                return new LL();
            case DOUBLE_LOCALS:
                return new DL();
            case OBJECT_LOCALS:
                return new OL();
            case INST_OBJECTS:
                return new ObserverList();
        }
        return null;
    }

    public static Frame frameInstance() {
        return FC.instance();
    }

    public static LeafFrame leafFrameInstance() {
        return FC.leafInstance();
    }

    public SlotDescriptor fIntType() {
        return Frame.INT_TYPE;
    }

    public SlotDescriptor fObjectType() {
        return Frame.OBJECT_TYPE;
    }

    public SlotDescriptor fLongType() {
        return Frame.LONG_TYPE;
    }

    public SlotDescriptor fFloatType() {
        return Frame.FLOAT_TYPE;
    }

    public SlotDescriptor fDoubleType() {
        return Frame.DOUBLE_TYPE;
    }

    public SlotDescriptor lfIntType() {
        return LeafFrame.INT_TYPE;
    }

    public SlotDescriptor lfObjectType() {
        return LeafFrame.OBJECT_TYPE;
    }

    public SlotDescriptor lfLongType() {
        return LeafFrame.LONG_TYPE;
    }

    public SlotDescriptor lfFloatType() {
        return LeafFrame.FLOAT_TYPE;
    }

    public SlotDescriptor lfDoubleType() {
        return LeafFrame.DOUBLE_TYPE;
    }

    public SlotDescriptor ilType() {
        return IL.TYPE;
    }

    public SlotDescriptor flType() {
        return FL.TYPE;
    }

    public SlotDescriptor llType() {
        return LL.TYPE;
    }

    public SlotDescriptor dlType() {
        return DL.TYPE;
    }

    public SlotDescriptor olType() {
        return OL.TYPE;
    }

    /**
     * Ignores index and returns argbuf_len unchanged.
     */
    public int getMaxArg(int index, int argbuf_len) {
        return argbuf_len;
    }

}
