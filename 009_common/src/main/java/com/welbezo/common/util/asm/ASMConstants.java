package com.welbezo.common.util.asm;

/**
 * Contains ASM constants.
 *
 */
public class ASMConstants {

    /**
     * Empty access modifier.
     */
    public static final int ACC_NONE = 0;

}
