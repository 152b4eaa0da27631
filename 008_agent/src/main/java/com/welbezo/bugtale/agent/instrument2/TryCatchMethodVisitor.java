/*
 * Wraps selected call instructions in a catch-all try block whose enter and exit code comes from
 * the context's CallSiteRewriter, and keeps a running instruction counter. Each method gets a
 * MethodSite added to the shared site list. Each block of inserted code is recorded on that site
 * as a range of counter values.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.codec.site.MethodSite;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

public final class TryCatchMethodVisitor extends MethodVisitor
{
    private final MethodContext context;
    private final MethodSite site;
    private int insnIndex;

    public TryCatchMethodVisitor(MethodContext context) 
    {
        super(Opcodes.ASM9, context.getVisitor());
        this.context = context;
        this.site = new MethodSite(context.getMethodName(), context.getMethodDesc());
        context.getSites().add(this.site);
        this.insnIndex = -1;
    }

    @Override
    public final void visitPreInsn(int opcode, int operand) 
    {
        super.visitPreInsn(opcode, operand);
        this.insnIndex++;
    }

    /**
     * Calls are matched by owner plus name plus descriptor against the context's wrap targets. The
     * increment before forwarding and the decrement after it cancel out, so only inserted code
     * moves the counter.
     */
    @Override
    public final void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) 
    {
        String key = owner + name + descriptor;
        if (this.context.getWrapTargets().contains(key)) 
        {
            Label start = new Label();
            Label end = new Label();
            Label handler = new Label();
            Label continueLabel = new Label();
            this.markTryStart(start);
            this.insnIndex++;
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
            this.emitTryCatchEnd(start, end, handler, continueLabel);
        } else 
        {
            this.insnIndex++;
            super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
        }
        this.insnIndex--;
    }

    private void markTryStart(Label start) 
    {
        int entryIndex = this.insnIndex;
        this.insnIndex = this.allocateRecordSlot(this.insnIndex);
        this.site.addRange(entryIndex, this.insnIndex);
        this.mv.visitLabel(start);
    }

    /**
     * The protected range runs from start to end and covers the call, the normal exit code and the
     * GOTO; with a null type the handler catches every Throwable. The handler starts its exit code
     * from the same entryIndex as the normal path. ATHROW then rethrows, so emitExit in
     * exceptional mode must leave the caught throwable on top of the stack.
     */
    private void emitTryCatchEnd(Label start, Label end, Label handler, Label continueLabel) 
    {
        int entryIndex = this.insnIndex;
        this.insnIndex = this.computeExitSlot(this.insnIndex, false);
        this.insnIndex++;
        this.mv.visitJumpInsn(Opcodes.GOTO, continueLabel);
        this.mv.visitTryCatchBlock(start, end, handler, null);
        this.mv.visitLabel(end);
        this.mv.visitLabel(handler);
        this.insnIndex = this.computeExitSlot(entryIndex, true);
        this.insnIndex++;
        this.mv.visitInsn(Opcodes.ATHROW);
        this.site.addRange(entryIndex, this.insnIndex);
        this.mv.visitLabel(continueLabel);
    }

    private int allocateRecordSlot(int n) 
    {
        return this.context.getEmitter().emitEnter(n, this.mv, this.context.getMethodName(), this.context.getMethodDesc());
    }

    private int computeExitSlot(int n, boolean isExceptional) 
    {
        return this.context.getEmitter().emitExit(n, this.mv, isExceptional);
    }
}
