/*
 * Wraps every method visitor in a PreInsnMethodVisitor and hands it the IM that the IC returns for
 * the method's name and descriptor. Later visitors in the chain therefore see a pre-instruction
 * event before each instruction.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * <p>
 * A class visitor for the method information.
 * </p>
 */
public final class MethodInfoClassVisitor extends ClassVisitor {

  private final IC methodInfos;

  public MethodInfoClassVisitor(ClassVisitor classVisitor, IC mis) {
    super(Opcodes.ASM9,classVisitor);
    this.methodInfos = mis;
  }

  @Override
  public final MethodVisitor visitMethod(int mi, String name, String variant, String signature, String[] ics) {
    MethodVisitor mv = super.visitMethod(mi,name,variant,signature,ics);
    IM mi2 = this.methodInfos.getMethod(name,variant);
    return new PreInsnMethodVisitor(mv,mi2);
  }
}
