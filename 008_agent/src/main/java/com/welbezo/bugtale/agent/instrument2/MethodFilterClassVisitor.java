package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.HashSet;

/**
 * <p>
 * A class visitor that wraps the selected methods in a rewriter.
 * </p>
 */
public final class MethodFilterClassVisitor extends ClassVisitor {

  private final String owner;
  private HashSet methodNames;

  /**
   * Entries match exactly, either as a bare name or as name plus descriptor, such as "run()V".
   */
  public MethodFilterClassVisitor(ClassWriter classWriter, String owner, HashSet mns) {
    super(Opcodes.ASM9,classWriter);
    this.owner = owner;
    this.methodNames = mns;
  }

  @Override
  public final MethodVisitor visitMethod(int access, String name, String variant, String signature, String[] ics) {
    String methodName;
    MethodVisitor mv = super.visitMethod(access,name,variant,signature,ics);
    // A null from downstream means the method is dropped, so there is nothing to wrap.
    if(mv == null) return null;
    // a method is selected either by name plus descriptor or by name alone
    if(this.methodNames.contains(((methodName = name + variant)))
        || this.methodNames.contains(name))
      return new MethodRewriter(mv, this.owner, access, name, variant, ics);
    return mv;
  }
}
