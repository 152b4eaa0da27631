package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.List;

/**
 * Wraps only methods named getStackTrace with descriptor ()[StackTraceElement. All other methods
 * pass through unchanged.
 */
public final class GetStackTraceClassVisitor
  extends ClassVisitor
{
  private final List hooks;
  private final int flags;
  private String className;
  private final IC context;
  
  public GetStackTraceClassVisitor(ClassWriter classWriter, List hooks, int flags, IC context)
  {
    super(Opcodes.ASM9, classWriter);
    this.hooks = hooks;
    this.flags = flags;
    this.context = context;
  }
  
  @Override
  public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    super.visit(version, access, name, signature, superName, interfaces);
    // Saved after super.visit, because visitMethod runs later and needs the owner name for
    // MethodContext.
    className = name;
  }
  
  @Override
  public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions)
  {
    MethodVisitor methodVisitor;
    // Propagates null when the delegate drops the method, so nothing is wrapped.
    if ((methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)) == null) {
      return null;
    }
    if ((
      ("getStackTrace".equals(name)) && 
      ("()[Ljava/lang/StackTraceElement;".equals(descriptor))))
    {
      MethodContext methodContext;
      (methodContext = new MethodContext(methodVisitor, hooks, flags, className, name, descriptor, null, null, null, context).setFrameStateKind(19)).setWrappedVisitor(new GetStackTraceMethodVisitor(methodContext));
      return methodContext.getWrappedVisitor();
    }
    return methodVisitor;
  }
}
