/*
 * Converts the names inside a method body, such as instruction operands, class constants, field
 * and method references, stack-map frames, catch types and local-variable debug entries, before
 * passing each call on to the next method visitor. ASM sometimes writes a type as an internal name
 * and sometimes as a descriptor, so each call site first checks which form it holds and picks
 * class-name or field-descriptor conversion to match. convertHandle rebuilds a method handle by
 * converting its owner, name and descriptor according to whether it refers to a field or to a
 * method.
 */
package com.welbezo.common.stringconvertion.visitors;

import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.string.SimpleStringConverter;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class StringConverterMethodVisitor extends MethodVisitor {

    /**
     * Shared with the class visitor that created this wrapper, so names are converted the same way
     * in declarations and in the code that uses them.
     */
    protected final SimpleStringConverter stringConverter;

    public StringConverterMethodVisitor(MethodVisitor mv,
            SimpleStringConverter stringConverter) {
        super(Opcodes.ASM9, mv);
        if (stringConverter == null)
            throw new IllegalArgumentException();
        this.stringConverter = stringConverter;
    }

    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
        // Only the element arrays are converted; nLocal and nStack stay valid because the
        // converted arrays keep their lengths.
        Object[] convertedLocal = convertFrameElements(local);
        Object[] convertedStack = convertFrameElements(stack);
        super.visitFrame(type, nLocal, convertedLocal, nStack, convertedStack);
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        // A type instruction always needs an operand, so null is rejected before any conversion.
        if (type == null) {
            throw new IllegalStateException();
        }

        String convertedType = null;
        // NEW, CHECKCAST, INSTANCEOF and ANEWARRAY take a plain internal name, except that an
        // array type arrives as a descriptor. For example, [La/B; goes through field-descriptor
        // conversion, while a/B goes through class-name conversion.
        if (JavaUtil.isArrayDescriptor(type)) {
            convertedType = convertFieldDesc(type);
        } else {
            convertedType = convertClassName(type);
        }
        super.visitTypeInsn(opcode, convertedType);
    }

    @Override
    public void visitLdcInsn(Object cst) {
        Object newCst;
        // Only Type constants carry names; strings, numbers and other constants are forwarded
        // unchanged.
        if (cst instanceof Type) {
            String typeDesc = ((Type) cst).getDescriptor();
            String convertedDesc;

            if (JavaUtil.isArrayDescriptor(typeDesc)) {
                convertedDesc = convertFieldDesc(typeDesc);
            } else if (JavaUtil.isClassDescriptor(typeDesc)) {
                String internalName = JavaUtil.descriptorToInternalClassName(typeDesc);
                String convertedName = convertClassName(internalName);
                convertedDesc = JavaUtil.toDescriptor(convertedName);
            } else {//The descriptor is used for other purpose.
                convertedDesc = typeDesc;
            }
            // Rebuilding from the descriptor keeps the constant's kind; a descriptor that was left
            // unchanged yields an equivalent Type.
            newCst = Type.getType(convertedDesc);
        } else {
            newCst = cst;
        }
        super.visitLdcInsn(newCst);
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        String convertedOwner = convertClassName(owner);
        String convertedName = convertFieldName(name);
        String convertedDesc = convertFieldDesc(desc);

        super.visitFieldInsn(opcode, convertedOwner, convertedName, convertedDesc);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        String convertedOwner = convertClassName(owner);
        String convertedName = convertMethodName(name);
        String convertedDesc = convertMethodDesc(desc);

        super.visitMethodInsn(opcode, convertedOwner, convertedName, convertedDesc, itf);
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
        // Only the call-site name and descriptor are converted; the bootstrap handle and its
        // arguments are forwarded as given.
        String convertedName = convertMethodName(name);
        String convertedDesc = convertMethodDesc(desc);

        super.visitInvokeDynamicInsn(convertedName, convertedDesc, bsm, bsmArgs);
    }

    @Override
    public void visitMultiANewArrayInsn(String desc, int dims) {
        // The descriptor here always names an array type; the dimension count is kept.
        String convertedDesc = convertFieldDesc(desc);
        super.visitMultiANewArrayInsn(convertedDesc, dims);
    }

    @Override
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        // ASM gives a null type for a handler that catches everything; it goes to the converter as
        // is.
        String convertedType = convertClassName(type);
        super.visitTryCatchBlock(start, end, handler, convertedType);
    }

    @Override
    public void visitLocalVariable(String name, String desc, String signature, Label start,
            Label end, int index) {
        String convertedName = convertLocalName(name);
        // The signature is null for a local whose type is not generic; it goes to the converter
        // unchanged.
        String convertedDesc = convertFieldDesc(desc);
        String convertedSignautre = convertSignature(signature);

        super.visitLocalVariable(convertedName, convertedDesc, convertedSignautre, start, end,
                index);
    }

    /**
     * In ASM frames, object types appear as String entries, while primitive slots are Integer
     * constants and uninitialized values are Labels. Only the String entries need conversion.
     */
    private Object[] convertFrameElements(Object[] elements) {
        boolean hasTypes = false;
        for (int i = 0; i < elements.length; ++i) {
            if (elements[i] instanceof String) {
                hasTypes = true;
                break;
            }
        }

        // When there is no String entry, the caller's own array is returned without a copy.
        if (!hasTypes)
            return elements;

        Object[] convertedElements = new Object[elements.length];
        for (int i = 0; i < elements.length; ++i) {
            if (elements[i] instanceof String) {
                String element = (String) elements[i];
                String convertedElement;
                // An entry that JavaUtil reports as an object descriptor goes through
                // field-descriptor conversion; any other string is treated as an internal class
                // name.
                if (JavaUtil.isObjectDescriptor(element)) {
                    convertedElement = convertFieldDesc(element);
                } else {
                    convertedElement = convertClassName(element);
                }
                convertedElements[i] = convertedElement;
            } else {
                // Non-string entries keep their position and value, so slot order is preserved.
                convertedElements[i] = elements[i];
            }
        }
        return convertedElements;
    }

    /**
     * Each hook passes one kind of string straight to the converter and can be overridden to
     * change how that kind is renamed.
     */
    protected String convertClassName(String origValue) {
        return stringConverter.convertClassName(origValue);
    }

    protected String convertMethodName(String origValue) {
        return stringConverter.convertMethodName(origValue);
    }

    protected String convertMethodDesc(String origValue) {
        return stringConverter.convertMethodDesc(origValue);
    }

    protected String convertFieldName(String origValue) {
        return stringConverter.convertFieldName(origValue);
    }

    protected String convertFieldDesc(String origValue) {
        return stringConverter.convertFieldDesc(origValue);
    }

    protected String convertLocalName(String origValue) {
        return stringConverter.convertLocalName(origValue);
    }

    protected String convertSignature(String origValue) {
        return stringConverter.convertSignature(origValue);
    }

    protected String convertPackageName(String origValue) {
        return stringConverter.convertPackageName(origValue);
    }

    protected Handle convertHandle(Handle handle) {
        // The owner is always a class, whichever kind of handle this is.
        String convertedOwner = convertClassName(handle.getOwner());

        String convertedName;
        String convertedDesc;
        int tag = handle.getTag();
        switch(tag) {
            // Field-access handles carry a field name and a field descriptor such as I, so they
            // use the field conversions.
            case Opcodes.H_GETFIELD:
            case Opcodes.H_GETSTATIC:
            case Opcodes.H_PUTFIELD:
            case Opcodes.H_PUTSTATIC:
                convertedName = convertFieldName(handle.getName());
                convertedDesc = convertFieldDesc(handle.getDesc());
                break;
            // Invocation handles, including constructor ones, carry a method name and a method
            // descriptor such as ()V.
            case Opcodes.H_INVOKEVIRTUAL:
            case Opcodes.H_INVOKESTATIC:
            case Opcodes.H_INVOKESPECIAL:
            case Opcodes.H_NEWINVOKESPECIAL:
            case Opcodes.H_INVOKEINTERFACE:
                convertedName = convertMethodName(handle.getName());
                convertedDesc = convertMethodDesc(handle.getDesc());
                break;
            default:
                // Any tag outside these nine stops the conversion rather than producing a handle
                // with unconverted parts.
                throw new IllegalStateException("Unknown ASM handle tag: " + tag);
        }

        Handle convertedHandle = new Handle(tag, convertedOwner, convertedName, convertedDesc);
        return convertedHandle;
    }
}
