/*
 * Wraps every class in a pass-through visitor to a ClassWriter and rewrites only methods named
 * getStackTrace that take no arguments and return StackTraceElement[]. visit stores the internal
 * class name. For each matching method, visitMethod builds a MethodContext from the writer's
 * method visitor, the shared hook list, flags, class name and IC. It installs a
 * GetStackTraceMethodVisitor on that context and returns it, so the method's instructions are
 * instrumented on their way to the writer. Every other method gets the writer's visitor unchanged.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.runtime.tvm.IC;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.List;

public final class GetStackTraceClassVisitor
  extends ClassVisitor
{
  /**
   * Hook list handed unchanged to each MethodContext built here; it is not read directly in this
   * class.
   */
  private final List hooks;
  private final int flags;
  private String className;
  private final IC context;
  
  public GetStackTraceClassVisitor(ClassWriter paramClassWriter, List paramList, int paramInt, IC paramIC)
  {
    // 589824 is the ASM9 API level; every event not overridden below is forwarded to the
    // ClassWriter.
    super(589824, paramClassWriter);
    hooks = paramList;
    flags = paramInt;
    context = paramIC;
  }
  
  @Override
  public final void visit(int paramInt1, int paramInt2, String paramString1, String paramString2, String paramString3, String[] paramArrayOfString)
  {
    super.visit(paramInt1, paramInt2, paramString1, paramString2, paramString3, paramArrayOfString);
    // ASM calls visit before any visitMethod, so className is set by the time matching methods are
    // wrapped.
    className = paramString1;
  }
  
  @Override
  public final MethodVisitor visitMethod(int paramInt, String paramString1, String paramString2, String paramString3, String[] paramArrayOfString)
  {
    MethodVisitor localMethodVisitor;
    // A null visitor means the writer drops this method, so no instrumentation is built for it.
    if ((localMethodVisitor = super.visitMethod(paramInt, paramString1, paramString2, paramString3, paramArrayOfString)) == null) {
      return null;
    }
    if ((
      ("getStackTrace".equals(paramString1)) && 
      ("()[Ljava/lang/StackTraceElement;".equals(paramString2))))
    {
      // The context has to exist before the method visitor is built, because
      // GetStackTraceMethodVisitor reads its sites, frame state and local slots in its
      // constructor; that visitor is then stored back into the same context and returned.
      MethodContext localMethodContext;
      (localMethodContext = new MethodContext(localMethodVisitor, hooks, flags, className, paramString1, paramString2, null, null, null, context).setFrameStateKind(19)).setWrappedVisitor(new GetStackTraceMethodVisitor(localMethodContext));
      return localMethodContext.getWrappedVisitor();
    }
    return localMethodVisitor;
  }
}
