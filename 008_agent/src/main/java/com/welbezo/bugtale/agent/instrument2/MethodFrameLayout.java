package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Parses a descriptor into argument entries and a return type. For instance methods the arguments
 * include the receiver. The class also emits argument loads and returns and builds frame locals.
 */
public final class MethodFrameLayout {
    private final int access;
    private final String name;
    private final String owner;
    private final String descriptor;
    private TypeEntry returnType;

    public final ArrayList arguments;

    /**
     * Long and double count as two slots. Example: instance "(IJ)V" gives this, I, J, which is 1 +
     * 1 + 2 = 4.
     */
    public final int slotCount;

    public MethodFrameLayout(int access, String name, String owner, String desc) {
        this.access = access;
        this.name = name;
        this.owner = owner;
        descriptor = desc;
        arguments = new ArrayList();
        returnType = parseDescriptor();
        slotCount = countSlots();
    }

    private TypeEntry parseDescriptor() {
        boolean reading, isObject, isArray;
        reading = isObject = isArray = false;
        String current = "";
        int currentKind = TypeKind.VOID;

        // The receiver is a pending entry, flushed when the first character after '(' arrives.
        if ((access & Opcodes.ACC_STATIC) == 0) { // Instance methods take 'this' as their first argument
            current = "L" + owner + ";";
            currentKind = TypeKind.OBJECT;
            reading = true;
        }

        char[] chars = descriptor.toCharArray();
        for (char c : chars) {
            if(c == '(') {
                continue;
            }

            //If we are currently building an object full-qualifier name
            if (isObject) {
                current += c;
                if (c != ';') continue;

                isObject = false;
                continue;
            }

            //If we are currently building an array
            if (isArray) {
                current += c;
                // Further '[' add dimensions. 'L' switches to reading a class name, and any other
                // character is a primitive element that ends the array.
                if (c == '[') continue;
                if (c == 'L') {
                    isArray = false;
                    isObject = true;
                    continue;
                }

                isArray = false;
                continue;
            }


            if (reading) {
                arguments.add(new TypeEntry(current, null, currentKind));
            }

            reading = true;
            current = "" + c;

            switch (c) {
                case ')':
                    // current is cleared so that ')' itself never becomes an entry.
                    current = "";
                    reading = false;
                    break;
                case 'V':
                    currentKind = TypeKind.VOID;
                    break;
                case 'Z':
                    currentKind = TypeKind.BOOLEAN;
                    break;
                case 'B':
                    currentKind = TypeKind.BYTE;
                    break;
                case 'C':
                    currentKind = TypeKind.CHAR;
                    break;
                case 'S':
                    currentKind = TypeKind.SHORT;
                    break;
                case 'I':
                    currentKind = TypeKind.INT;
                    break;
                case 'F':
                    currentKind = TypeKind.FLOAT;
                    break;
                case 'J':
                    currentKind = TypeKind.LONG;
                    break;
                case 'D':
                    currentKind = TypeKind.DOUBLE;
                    break;
                case '[':
                    isArray = true;
                    currentKind = TypeKind.OBJECT;
                    break;
                case 'L':
                    isObject = true;
                    currentKind = TypeKind.OBJECT;
                    break;
                default:
                    // An unknown character drops the pending state and is reported on stdout only.
                    reading = false;
                    System.out.println("Error - unknown type: " + c);
            }
        }
        return new TypeEntry(current, null, currentKind);
    }

    private int countSlots() {
        int slots = 0;

        for (int i = 0; i < this.arguments.size(); i++) {
            TypeEntry entry = (TypeEntry) this.arguments.get(i);
            switch (entry.kind) {
                case TypeKind.LONG:
                case TypeKind.DOUBLE:
                    // The fall-through is deliberate, so long and double add two.
                    slots++;
                default:
                    slots++;
            }
        }

        return slots;
    }

    /**
     * Loads every argument in order, including the receiver, and returns the next free slot, which
     * equals slotCount. 25 is ALOAD, 21 ILOAD, 23 FLOAD, 22 LLOAD, 24 DLOAD. Long and double
     * advance the slot twice.
     */
    public final int loadArguments(MethodVisitor mv) {
        int slot = 0;

        Iterator iterator = this.arguments.iterator();
        while(iterator.hasNext()) {
            TypeEntry entry = (TypeEntry)iterator.next();
            switch(entry.kind) {
                case 1:
                default:
                    mv.visitVarInsn(Opcodes.ALOAD, slot);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    mv.visitVarInsn(Opcodes.ILOAD, slot);
                    break;
                case 7:
                    mv.visitVarInsn(Opcodes.FLOAD, slot);
                    break;
                case 8:
                    mv.visitVarInsn(Opcodes.LLOAD, slot++);
                    break;
                case 9:
                    mv.visitVarInsn(Opcodes.DLOAD, slot++);
                    break;
                case 10:
                    mv.visitVarInsn(Opcodes.ALOAD, slot);
            }

            ++slot;
        }

        return slot;
    }

    /**
     * Emits the return matching the return kind and returns its slot size: 0 for void, 2 for long
     * and double, otherwise 1. 177 is RETURN, 172 IRETURN, 174 FRETURN, 173 LRETURN, 175 DRETURN,
     * 176 ARETURN.
     */
    public final int returnValue(MethodVisitor mv) {
        int slots = 1;
        switch(this.returnType.kind) {
            case 1:
                slots = 0;
                mv.visitInsn(Opcodes.RETURN);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                slots = 1;
                mv.visitInsn(Opcodes.IRETURN);
                break;
            case 7:
                slots = 1;
                mv.visitInsn(Opcodes.FRETURN);
                break;
            case 8:
                slots = 2;
                mv.visitInsn(Opcodes.LRETURN);
                break;
            case 9:
                slots = 2;
                mv.visitInsn(Opcodes.DRETURN);
                break;
            case 10:
                slots = 1;
                mv.visitInsn(Opcodes.ARETURN);
        }

        return slots;
    }

    /**
     * Writes one entry per argument; ASM frames use a single entry even for long and double.
     * Classes appear as internal names without "L" and ";", and arrays (91 is '[') keep their full
     * descriptor.
     */
    private int fillFrameLocals(Object[] buffer, boolean inAConstructor) {
        int index = 0;
        ListIterator iterator = this.arguments.listIterator();
        while (iterator.hasNext()) {
            TypeEntry entry = (TypeEntry) iterator.next();
            switch (entry.kind) {
                case TypeKind.BOOLEAN:
                case TypeKind.BYTE:
                case TypeKind.CHAR:
                case TypeKind.SHORT:
                case TypeKind.INT:
                    buffer[index] = Opcodes.INTEGER;
                    break;
                case TypeKind.FLOAT:
                    buffer[index] = Opcodes.FLOAT;
                    break;
                case TypeKind.LONG:
                    buffer[index] = Opcodes.LONG;
                    break;
                case TypeKind.DOUBLE:
                    buffer[index] = Opcodes.DOUBLE;
                    break;
                case TypeKind.OBJECT:
                    String type;
                    if (entry.descriptor.charAt(0) != 91) {
                        type = entry.descriptor.substring(1, entry.descriptor.length() - 1);
                    } else {
                        type = entry.descriptor;
                    }

                    buffer[index] = type;
            }

            ++index;
        }

        if (!inAConstructor) {
            buffer[0] = Opcodes.UNINITIALIZED_THIS;
        }

        return index;
    }

    public final Object[] getFrameLocals(boolean inAConstructor) {
        // The buffer is sized by entry count, not slot count, so "(J)V" static gives length 1.
        Object[] buffer = new Object[this.arguments.size()];
        this.fillFrameLocals(buffer, inAConstructor);
        return buffer;
    }

    public final String getDescriptor() {
        return this.descriptor;
    }

    @Override
    public final String toString() {
        return this.descriptor;
    }

    public final int getAccess() {
        return this.access;
    }

    public final String getName() {
        return this.name;
    }

    public final String getOwner() {
        return this.owner;
    }
}
