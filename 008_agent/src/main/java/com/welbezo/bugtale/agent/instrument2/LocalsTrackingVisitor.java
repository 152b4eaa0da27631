/*
 * Inserts extra local slots directly after a method's argument slots and shifts the method's own
 * locals upward to make room. Callers register labels and locals before visitCode, which locks
 * registration and assigns slots so that locals whose scopes do not overlap can share one. During
 * the walk, variable instructions, iinc and local variable entries are remapped. visitLabel tracks
 * the types of the added slots, and visitFrame merges argument, added and original types into
 * rewritten frames. In constructors it follows NEW instructions to find the super or this call and
 * then fires onSuperCall.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.runtime.tvm.IM;
import com.welbezo.bugtale.agent.a.logging.TT;
import com.welbezo.bugtale.agent.org.objectweb.asm.Label;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

public class LocalsTrackingVisitor extends MethodVisitor {
   /**
    * Placed before any original instruction; argument entries of the local variable table are
    * moved to start here.
    */
   private final Label startLabel;
   private final ArrayList labels;
   /**
    * Maps a label's unique id to its signed refs; each local's position is stored plus one so that
    * position 0 can still carry a sign.
    */
   private final HashMap labelRefs;
   /**
    * Net changes to the added slots since the last frame, keyed by ref: a start records the type
    * it set, an end the type it replaced. Any entry forces a rebuilt frame.
    */
   private final HashMap pendingTypes;
   /**
    * A local's position in this list is the handle that addLocal returns and visitMappedVarInsn
    * takes.
    */
   private final ArrayList localSlots;
   private final MethodFrameLayout methodInfo;
   private final boolean debug;
   protected final IM localsProvider;
   private boolean localsLocked;
   private final FrameState asmLocals;
   protected final FrameState argsState;
   /**
    * Types of the added slots, counted from the first; its capacity is the shift applied to
    * original locals.
    */
   private final FrameState newLocalsState;
   private final FrameState localsState;
   protected boolean isConstructor;
   protected boolean superCalled;
   private String thisClassName;
   private String superClassName;
   private Stack newTypeStack;

   public LocalsTrackingVisitor(MethodVisitor visitor, int access, String thisClassName, String name, String descriptor, String superClassName, boolean debug, IM localsProvider) {
      super(Opcodes.ASM9, visitor);
      this.startLabel = new Label();
      this.labels = new ArrayList();
      this.labelRefs = new HashMap();
      this.pendingTypes = new HashMap();
      this.localSlots = new ArrayList();
      this.methodInfo = new MethodFrameLayout(access, name, thisClassName, descriptor);
      this.debug = debug;
      this.localsProvider = localsProvider;
      this.localsLocked = false;
      this.isConstructor = name.equals("<init>");
      this.thisClassName = thisClassName;
      this.superClassName = superClassName;
      this.superCalled = false;
      this.asmLocals = new FrameState();
      this.argsState = new FrameState(this.methodInfo.arguments.size(), this.methodInfo.slotCount);
      this.newLocalsState = new FrameState();
      this.localsState = new FrameState();
      this.newTypeStack = new Stack();
   }

   public final void addLabel(Label label) {
      this.labels.add(label);
      ArrayList refs;
      if ((refs = (ArrayList)this.labelRefs.get(label.getUniqueId())) == null) {
         this.labelRefs.put(label.getUniqueId(), new ArrayList());
      }

   }

   /**
    * Accepts only single-slot int-like, object and array descriptors, so long, double and float
    * are refused; any call after visitCode is refused too. The first local returns handle 0 and
    * records 1 at its start label and -1 at its end label.
    */
   public final int addLocal(String name, String descriptor, String signature, Label start, Label end) {
      if (this.localsLocked) {
         throw new IllegalStateException("AddLocals is locked! visitCode already happened. Failed to add: " + name + " (" + descriptor + ")");
      } else if (!this.labelRefs.containsKey(start.getUniqueId())) {
         throw new IllegalArgumentException("Start label (" + start.getUniqueId() + ") wasn't added before being used. Failed to add: " + name + " (" + descriptor + ")");
      } else if (!this.labelRefs.containsKey(end.getUniqueId())) {
         throw new IllegalArgumentException("End label (" + end.getUniqueId() + ") wasn't added before being used. Failed to add: " + name + " (" + descriptor + ")");
      } else {
         int index = this.localSlots.size();
         switch(descriptor.charAt(0)) {
            case 'B':
            case 'C':
            case 'I':
            case 'S':
            case 'Z':
            case 'L':
            case '[':
               LocalVariableInfo local = new LocalVariableInfo((String)null, name, descriptor, start, end);
               this.localSlots.add(local);
               // Positive entries mark the start of a local's scope, negative entries its end.
               ((ArrayList)this.labelRefs.get(start.getUniqueId())).add(index + 1);
               ((ArrayList)this.labelRefs.get(end.getUniqueId())).add(-(index + 1));
               return index;
            default:
               throw new IllegalArgumentException("AddLocals only supports ints and objects. Failed to add: " + name + " (" + descriptor + ")");
         }
      }
   }

   /**
    * Slots are assigned first, which also locks addLocal and sizes the added section. For a
    * constructor, isInstrumentable is always false here, since no super call has been visited yet.
    */
   public void visitCode() {
      this.computeSlotIndices();
      Object[] frameLocals = this.methodInfo.getFrameLocals(this.isInstrumentable());
      this.argsState.clear();
      this.argsState.pushTypes(frameLocals, frameLocals.length);
      if (this.debug) {
         LoggerUtil.info("LC: VC: " + Arrays.toString(frameLocals));
         LoggerUtil.info("Args: " + this.argsState);
      }

      super.visitCode();
      super.visitLabel(this.startLabel);
   }

   private void computeSlotIndices() {
      this.localsLocked = true;
      // Stack of free slots right after the arguments: a scope end pushes its slot back, a scope start takes the top one.
      int[] freeSlots = new int[this.localSlots.size()];

      int top;
      // The stack holds the highest slot at the bottom and the lowest on top, and top ends at the
      // array length. With argument capacity 3 and two locals it is [4, 3], so the first start
      // takes 3.
      for(top = 0; top < freeSlots.length; ++top) {
         freeSlots[top] = this.argsState.getCapacity() + (freeSlots.length - 1 - top);
      }

      int newLocalsCount = 0;
      Iterator labelIterator = this.labels.iterator();

      while(true) {
         while(labelIterator.hasNext()) {
            Label label = (Label)labelIterator.next();
            ArrayList refs = (ArrayList)this.labelRefs.get(label.getUniqueId());
            Integer[] sorted = (Integer[])refs.toArray(new Integer[refs.size()]);
            // Ends sort before starts, so a slot freed at a label can be taken by a local starting
            // at that same label; the sorted order is written back for visitLabel.
            Arrays.sort(sorted);
            refs.clear();

            for(int j = 0; j < sorted.length; ++j) {
               refs.add(sorted[j]);
            }

            Integer[] entries = sorted;
            int count = sorted.length;

            for(int j = 0; j < count; ++j) {
               Integer ref;
               if ((ref = entries[j]) < 0) {
                  LocalVariableInfo ended = (LocalVariableInfo)this.localSlots.get(-ref - 1);
                  freeSlots[top++] = ended.index;
               } else {
                  LocalVariableInfo started = (LocalVariableInfo)this.localSlots.get(ref - 1);
                  int previousIndex = started.index;
                  // With capacity 3, a local starting while another holds 3 takes 4 and raises
                  // newLocalsCount to 2. Had the first local ended at or before that label, 3
                  // would be reused and the count would stay 1.
                  top--;
                  started.index = freeSlots[top];
                  newLocalsCount = Math.max(newLocalsCount, started.index - this.argsState.getCapacity() + 1);
               }
            }
         }

         this.newLocalsState.ensureCapacity(newLocalsCount);
         return;
      }
   }

   public void visitLabel(Label label) {
      super.visitLabel(label);
      ArrayList refs;
      if ((refs = (ArrayList)this.labelRefs.get(label.getUniqueId())) != null) {
         Iterator refIterator = refs.iterator();

         while(refIterator.hasNext()) {
            int ref = ((Integer)refIterator.next()).intValue();
            int localIndex = Math.abs(ref) - 1;
            LocalVariableInfo local = (LocalVariableInfo)this.localSlots.get(localIndex);
            // Offset within the added section, such as 1 for index 4 with argument capacity 3.
            int slot = local.index - this.argsState.getCapacity();
            Serializable type;
            Object previous;
            if (ref < 0) {
               type = Opcodes.TOP;
               previous = this.newLocalsState.getValue(slot);
            } else {
               switch(local.descriptor.charAt(0)) {
                  case 'L':
                     // Lx/Y; becomes the internal name x/Y; array descriptors are already valid
                     // frame types.
                     type = local.descriptor.substring(1, local.descriptor.length() - 1);
                     break;
                  case '[':
                     type = local.descriptor;
                     break;
                  default:
                     type = Opcodes.INTEGER;
               }

               previous = type;
            }

            this.newLocalsState.setValue(slot, type);
            Object pending;
            // A change that matches the opposite pending change of the same local cancels it, for
            // example an end arriving while that local's start with the same type is still
            // pending.
            if ((pending = this.pendingTypes.remove(-ref)) == null || !pending.equals(previous)) {
               this.pendingTypes.put(ref, previous);
            }
         }
      }

   }

   public void visitFrame(int type, int numLocals, Object[] locals, int numStack, Object[] stack) {
      if (this.debug) {
         LoggerUtil.info("LC: Frame: type: " + type + " num locals: " + numLocals + ", locals: " + Arrays.toString(locals));
      }

      this.localsState.ensureCapacity(locals.length - this.argsState.getCapacity());
      this.asmLocals.ensureCapacity(this.argsState.getCapacity() + this.newLocalsState.getCapacity() + this.localsState.getCapacity());
      boolean rebuild = false;
      // Pending type changes force a rebuild and are consumed by this frame.
      if (!this.pendingTypes.isEmpty()) {
         rebuild = true;
         this.newLocalsState.recomputeTops();
         this.pendingTypes.clear();
      }

      int type_ = type;
      int numLocals_ = numLocals;
      Object[] locals_ = locals;
      int min = Math.min(locals.length, numLocals);
      int consumed;
      // Full, append and chop frames update the tracked argument and local sections.
      switch(type) {
      // Full frame: pushTypes fills the arguments and reports how many entries it took, and the
      // rest become the original locals. It is always rebuilt, since it lacks the added slots.
      case 0:
         this.argsState.clear();
         consumed = this.argsState.pushTypes(locals, min);
         this.localsState.clear();
         this.localsState.pushTypesFrom(locals, min, consumed);
         rebuild = true;
         break;
      // Append frame: new entries first complete the arguments, rebuilding if they were
      // incomplete, then extend the original locals.
      case 1:
         if (!this.argsState.isComplete()) {
            rebuild = true;
         }

         consumed = this.argsState.pushTypes(locals, min);
         this.localsState.pushTypesFrom(locals, min, consumed);
         if (this.localsState.isStackEmpty() && !this.newLocalsState.isLocalsFull()) {
            rebuild = true;
         }
         break;
      // Chop frame: entries leave the original locals first, and any rest leave the arguments.
      case 2:
         consumed = this.localsState.popTypes(numLocals);
         this.argsState.popTypes(numLocals - consumed);
         if (!this.argsState.isComplete()) {
            rebuild = true;
            break;
         }

         if (this.localsState.isStackEmpty() && !this.newLocalsState.isLocalsFull()) {
            rebuild = true;
         }
         break;
      // Same and same1 frames pass through unless pending changes forced a rebuild.
      default:
         break;
      }

      if (this.debug) {
         LoggerUtil.info("Args: " + this.argsState);
         LoggerUtil.info("New: " + this.newLocalsState);
         LoggerUtil.info("Locals: " + this.localsState);
         LoggerUtil.info("ASM Frame locals: " + this.asmLocals);
      }

      if (rebuild) {
         // Emit a full frame: arguments, then the added locals, then the method's own locals.
         this.asmLocals.clear();
         this.asmLocals.append(this.argsState);
         this.asmLocals.append(this.newLocalsState);
         this.asmLocals.append(this.localsState);
         // With no original locals and a not-full added section, the count stops at the added
         // section's local top. Otherwise it spans the whole added section plus the original
         // locals: argument size 2, added capacity 2 and a localsState.getStackTop() of 1 give 5.
         if (this.localsState.isStackEmpty() && !this.newLocalsState.isLocalsFull()) {
            numLocals_ = this.argsState.getSize() + this.newLocalsState.getLocalTop();
         } else {
            numLocals_ = this.argsState.getSize() + this.newLocalsState.getCapacity() + this.localsState.getStackTop();
         }

         type_ = 0;
         locals_ = this.asmLocals.getValues();
      }

      if (this.debug) {
         LoggerUtil.info("LC: --> Frame: type: " + type_ + " num locals: " + numLocals_ + ", locals: " + Arrays.toString(locals_));
      }

      super.visitFrame(type_, numLocals_, locals_, numStack, stack);
   }

   private boolean isInstrumentable() {
      if (this.isConstructor && !this.superCalled) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Remaps first, so shouldSkipVarInsn sees both the remapped and the original index and can drop
    * the instruction.
    */
   public final void visitVarInsn(int opcode, int varIndex) {
      int newIndex = this.remapVarIndex(varIndex);
      if (!this.shouldSkipVarInsn(opcode, newIndex, varIndex)) {
         super.visitVarInsn(opcode, newIndex);
      }

   }

   protected boolean shouldSkipVarInsn(int opcode, int index, int originalIndex) {
      return false;
   }

   protected final void emitVarInsn(int opcode, int varIndex) {
      super.visitVarInsn(opcode, varIndex);
   }

   /**
    * Uses the slot that computeSlotIndices gave the addLocal handle, so it belongs after
    * visitCode; an unknown handle throws IndexOutOfBoundsException.
    */
   public final void visitMappedVarInsn(int opcode, int slot) {
      super.visitVarInsn(opcode, this.slotIndexOf(slot));
   }

   public final void visitIincInsn(int varIndex, int increment) {
      int newIndex = this.remapVarIndex(varIndex);
      if (!this.shouldSkipIinc(newIndex, increment, varIndex)) {
         super.visitIincInsn(newIndex, increment);
      }

   }

   protected boolean shouldSkipIinc(int index, int increment, int originalIndex) {
      return false;
   }

   protected final void emitIinc(int varIndex, int increment) {
      super.visitIincInsn(varIndex, increment);
   }

   /**
    * Nothing is written unless TT.config.keepLocalVariableTable is set. Entries below
    * methodInfo.slotCount keep their index but start at startLabel; others are shifted like
    * instructions.
    */
   public final void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
      if (!TT.config.keepLocalVariableTable) {
         return;
      }
      if (index < this.methodInfo.slotCount) {
         super.visitLocalVariable(name, descriptor, signature, this.startLabel, end, index);
      } else {
         super.visitLocalVariable(name, descriptor, signature, start, end, this.remapVarIndex(index));
      }
   }

   public void visitMaxs(int maxStack, int maxLocals) {
      super.visitMaxs(maxStack, maxLocals + this.newLocalsState.getCapacity());
   }

   /**
    * The call is emitted first, so code from onSuperCall follows it. The empty-stack test keeps an
    * <init> on a NEW object from counting. For new P() with P the superclass, NEW pushes P, its
    * <init> fails the test and then pops P, so only the later super call sets superCalled.
    */
   public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
      super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
      if (this.isSuperInitCall(opcode, owner, name, this.superCalled) && this.newTypeStack.isEmpty()) {
         this.superCalled = true;
         this.onSuperCall();
      }

      // Each constructor call on an object made by NEW in this constructor
      // pops the matching type.
      if (this.isConstructor && !this.newTypeStack.isEmpty() && opcode == Opcodes.INVOKESPECIAL && name.equals("<init>") && ((String)this.newTypeStack.peek()).equals(owner)) {
         this.newTypeStack.pop();
      }

   }

   /**
    * Hook for subclasses, run at most once per method, since superCalled then blocks
    * isSuperInitCall.
    */
   public void onSuperCall() {
   }

   private boolean isSuperInitCall(int opcode, String owner, String name, boolean superCalled) {
      if (this.isConstructor && !superCalled && opcode == Opcodes.INVOKESPECIAL && name.equals("<init>") && (owner.equals(this.thisClassName) || owner.equals(this.superClassName))) {
         return true;
      }
      return false;
   }

   /**
    * Only indices at or past the argument capacity move: with capacity 3 and 2 added slots, index
    * 1 stays 1 and index 3 becomes 5.
    */
   private int remapVarIndex(int index) {
      if (index >= this.argsState.getCapacity()) {
         index += this.newLocalsState.getCapacity();
      }

      return index;
   }

   private int slotIndexOf(int slot) {
      return ((LocalVariableInfo)this.localSlots.get(slot)).index;
   }

   public void visitTypeInsn(int opcode, String type) {
      super.visitTypeInsn(opcode, type);
      // Types made by NEW are tracked only in constructors, to tell their constructor calls apart
      // from the super call.
      if (this.isConstructor && opcode == Opcodes.NEW) {
         this.newTypeStack.push(type);
      }

   }
}
