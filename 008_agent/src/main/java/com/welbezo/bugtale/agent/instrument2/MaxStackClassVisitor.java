/*
 * Wraps every method in a MaxStackMethodVisitor and looks up its IM in the IC by name and
 * descriptor. It also passes a label of the form owner.name plus descriptor, such as
 * com/x/Foo.bar(I)V, which appears in the diagnostic log.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

/**
 * <p>
 * A class visitor for maximum stack.
 * </p>
 */
public final class MaxStackClassVisitor extends ClassVisitor {

  private final IC methodInfos;
  private String className;

  public MaxStackClassVisitor(ClassWriter cv, IC mis) {
    super(Opcodes.ASM9,cv);
    this.methodInfos = mis;
  }

  @Override
  public final void visit(int i, int i2, String className, String s2, String s3, String[] strings) {
    super.visit(i,i2,className,s2,s3,strings);
    // visitMethod reads this name, so it relies on visit arriving first, as ASM's call order
    // requires.
    this.className = className;
  }

  @Override
  public final MethodVisitor visitMethod(int i, String name, String s2, String s3, String[] strings) {
    String mn = this.className + "." + name + s2;
    MethodVisitor mv = super.visitMethod(i,name,s2,s3,strings);
    IM mi = this.methodInfos.getMethod(name,s2);
    return new MaxStackMethodVisitor(mv,mi,mn);
  }
}
