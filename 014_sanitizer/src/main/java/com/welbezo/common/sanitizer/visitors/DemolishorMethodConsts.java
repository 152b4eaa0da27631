/*
 * Groups interchangeable opcodes and builds a lookup from each opcode to the group it belongs to,
 * which DemolishorMethodVisitor uses to rewrite each grouped opcode to the first member of its
 * group. Opcodes in one group pop and push the same operand types, so swapping one for another
 * keeps the stack shape the verifier sees. The tables are filled once in the static initializer
 * and read through getOpcodeSanitationMap.
 */
package com.welbezo.common.sanitizer.visitors;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import org.objectweb.asm.Opcodes;

public class DemolishorMethodConsts {

    /**
     * ICONST_0 and ICONST_1 both rewrite to ICONST_0.
     */
    public static final TIntList boolConsts = new TIntArrayList();
    public static final TIntList byteConsts = new TIntArrayList();
    public static final TIntList intConsts = new TIntArrayList();

    public static final TIntList floatConsts = new TIntArrayList();
    public static final TIntList longConsts = new TIntArrayList();
    public static final TIntList doubleConsts = new TIntArrayList();

    public static final TIntList intOps = new TIntArrayList();
    public static final TIntList floatOps = new TIntArrayList();
    public static final TIntList longOps = new TIntArrayList();
    public static final TIntList doubleOps = new TIntArrayList();
    public static final TIntList longIntOps = new TIntArrayList();

    public static final TIntList zeroCompareJumps = new TIntArrayList();
    public static final TIntList zeroLGCompareJumps = new TIntArrayList();
    public static final TIntList intCompareJumps = new TIntArrayList();
    public static final TIntList objectCompareJumps = new TIntArrayList();
    public static final TIntList nullCompareJumps = new TIntArrayList();

    private static final TIntObjectMap<TIntList> opcodeSanitationMap = new TIntObjectHashMap<>();

    static {
        boolConsts.add(Opcodes.ICONST_0);
        boolConsts.add(Opcodes.ICONST_1);

        // ICONST_M1 comes first, so ICONST_2 through ICONST_5 all rewrite to ICONST_M1.
        byteConsts.add(Opcodes.ICONST_M1);
        byteConsts.add(Opcodes.ICONST_2);
        byteConsts.add(Opcodes.ICONST_3);
        byteConsts.add(Opcodes.ICONST_4);
        byteConsts.add(Opcodes.ICONST_5);

        // intConsts is the union of the two lists above and is never passed to addToMap, so the
        // split between boolConsts and byteConsts decides the rewrite.
        intConsts.addAll(boolConsts);
        intConsts.addAll(byteConsts);

        floatConsts.add(Opcodes.FCONST_0);
        floatConsts.add(Opcodes.FCONST_1);
        floatConsts.add(Opcodes.FCONST_2);

        longConsts.add(Opcodes.LCONST_0);
        longConsts.add(Opcodes.LCONST_1);

        doubleConsts.add(Opcodes.DCONST_0);
        doubleConsts.add(Opcodes.DCONST_1);

        // Example: IDIV maps to this list, whose first entry is IADD, so IDIV becomes IADD; the
        // shifts belong here because they also pop two ints.
        intOps.add(Opcodes.IADD);
        intOps.add(Opcodes.ISUB);
        intOps.add(Opcodes.IMUL);
        intOps.add(Opcodes.IREM);
        intOps.add(Opcodes.IDIV);
        intOps.add(Opcodes.IOR);
        intOps.add(Opcodes.IXOR);
        intOps.add(Opcodes.IAND);
        intOps.add(Opcodes.ISHL);
        intOps.add(Opcodes.ISHR);
        intOps.add(Opcodes.IUSHR);

        floatOps.add(Opcodes.FADD);
        floatOps.add(Opcodes.FSUB);
        floatOps.add(Opcodes.FMUL);
        floatOps.add(Opcodes.FREM);
        floatOps.add(Opcodes.FDIV);

        longOps.add(Opcodes.LADD);
        longOps.add(Opcodes.LSUB);
        longOps.add(Opcodes.LMUL);
        longOps.add(Opcodes.LREM);
        longOps.add(Opcodes.LDIV);
        longOps.add(Opcodes.LOR);
        longOps.add(Opcodes.LXOR);
        longOps.add(Opcodes.LAND);

        doubleOps.add(Opcodes.DADD);
        doubleOps.add(Opcodes.DSUB);
        doubleOps.add(Opcodes.DMUL);
        doubleOps.add(Opcodes.DREM);
        doubleOps.add(Opcodes.DDIV);

        // Kept apart from longOps because these pop a long and an int, not two longs.
        longIntOps.add(Opcodes.LSHL);
        longIntOps.add(Opcodes.LSHR);
        longIntOps.add(Opcodes.LUSHR);

        // Example: IFNE rewrites to IFEQ, and the caller keeps the branch target.
        zeroCompareJumps.add(Opcodes.IFEQ);
        zeroCompareJumps.add(Opcodes.IFNE);

        zeroLGCompareJumps.add(Opcodes.IFLT);
        zeroLGCompareJumps.add(Opcodes.IFGE);
        zeroLGCompareJumps.add(Opcodes.IFGT);
        zeroLGCompareJumps.add(Opcodes.IFLE);

        intCompareJumps.add(Opcodes.IF_ICMPEQ);
        intCompareJumps.add(Opcodes.IF_ICMPNE);
        intCompareJumps.add(Opcodes.IF_ICMPLT);
        intCompareJumps.add(Opcodes.IF_ICMPGE);
        intCompareJumps.add(Opcodes.IF_ICMPGT);
        intCompareJumps.add(Opcodes.IF_ICMPLE);

        objectCompareJumps.add(Opcodes.IF_ACMPEQ);
        objectCompareJumps.add(Opcodes.IF_ACMPNE);

        // IFNONNULL is listed first, so IFNULL rewrites to IFNONNULL.
        nullCompareJumps.add(Opcodes.IFNONNULL);
        nullCompareJumps.add(Opcodes.IFNULL);

        // Only lists passed here enter the map; opcodes outside them, such as loads or returns,
        // pass through unchanged.
        addToMap(boolConsts);
        addToMap(byteConsts);

        addToMap(floatConsts);
        addToMap(longConsts);
        addToMap(doubleConsts);

        addToMap(intOps);
        addToMap(floatOps);
        addToMap(longOps);
        addToMap(doubleOps);
        addToMap(longIntOps);

        addToMap(zeroCompareJumps);
        addToMap(zeroLGCompareJumps);
        addToMap(intCompareJumps);
        addToMap(objectCompareJumps);
        addToMap(nullCompareJumps);
    }

    /**
     * Returns the live shared map, so callers must only read it.
     */
    static TIntObjectMap<TIntList> getOpcodeSanitationMap() {
        return opcodeSanitationMap;
    }

    /**
     * Every opcode of the list maps to the same list instance; an opcode put twice would keep only
     * the last list put for it.
     */
    private static void addToMap(TIntList opcodeList) {
        TIntIterator intIterator = opcodeList.iterator();
        while (intIterator.hasNext()) {
            opcodeSanitationMap.put(intIterator.next(), opcodeList);
        }
    }
}
