/*
 * Attaches a BytecodeSizeMethodVisitor to every visited method. Each method's code size and
 * instruction count go into the shared map under the key that AbstractFrame.keyOf builds from the
 * method name and descriptor. Each report is prefixed with the given suffix string.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashMap;

/**
 * <p>
 * A class visitor for the size of bytecode.
 * </p>
 */
public final class BytecodeSizeClassVisitor extends ClassVisitor {

  private final HashMap sizeMap;
  private final String suffix;

  public BytecodeSizeClassVisitor(HashMap hm, String s) {
    super(Opcodes.ASM9);
    this.sizeMap = hm;
    this.suffix = s;
  }

  @Override
  public final MethodVisitor visitMethod(int i, String s, String s2, String s3, String[] strings) {
    MethodVisitor delegate = super.visitMethod(i,s,s2,s3,strings);
    String mk = AbstractFrame.keyOf(s,s2);
    return new BytecodeSizeMethodVisitor(delegate,this.sizeMap,mk,this.suffix);
  }
}
