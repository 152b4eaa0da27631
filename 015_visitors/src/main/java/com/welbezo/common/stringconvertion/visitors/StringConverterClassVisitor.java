/*
 * Rewrites every class, field and method name, descriptor, generic signature and exception list of
 * a class as ASM streams it to the next visitor. Each kind of string goes to the
 * SimpleStringConverter through its own protected hook. visit must run first, because it records
 * the converted class name that visitMethod later puts into each method's label. visitMethod wraps
 * the downstream method visitor, so the instructions inside each method are converted too.
 */
package com.welbezo.common.stringconvertion.visitors;

import com.welbezo.common.util.string.SimpleStringConverter;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class StringConverterClassVisitor extends ClassVisitor {

    protected final SimpleStringConverter stringConverter;

    /**
     * Set by visit from the class's own name; until visit has run it is null, and a method label
     * would then begin with "null".
     */
    private String convertedClassName;

    /**
     * With no next visitor, ASM's base methods forward nothing, and visitMethod passes a null
     * delegate to createMethodVisitor.
     */
    public StringConverterClassVisitor(SimpleStringConverter stringConverter) {
        this(null, stringConverter);
    }

    public StringConverterClassVisitor(ClassVisitor cv, SimpleStringConverter stringConverter) {
        super(Opcodes.ASM9, cv);
        // A converter is required, because every conversion hook calls it.
        if (stringConverter == null)
            throw new IllegalArgumentException();
        this.stringConverter = stringConverter;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName,
            String[] interfaces) {
        // Stored before forwarding so that later visitMethod calls see the renamed owner.
        convertedClassName = convertClassName(name);
        String convertedSignature = convertSignature(signature);
        // superName is null only for java/lang/Object; it is handed to the converter as is.
        String convertedSuperName = convertClassName(superName);
        String[] convertedInterfaces = getConvertedClassNames(interfaces);

        super.visit(version, access, convertedClassName, convertedSignature, convertedSuperName,
                convertedInterfaces);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
        String convertedOwner = convertClassName(owner);
        String convertedName = convertClassName(name);
        String convertedDesc = convertMethodDesc(desc);

        super.visitOuterClass(convertedOwner, convertedName, convertedDesc);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        String convertedName = convertClassName(name);
        String convertedOuterName = convertClassName(outerName);
        String convertedInnerName = convertClassName(innerName);

        super.visitInnerClass(convertedName, convertedOuterName, convertedInnerName, access);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature,
            Object value) {
        String convertedName = convertFieldName(name);
        String convertedDesc = convertFieldDesc(desc);
        String convertedSignautre = convertSignature(signature);

        // The constant initial value is forwarded unchanged; only the name, descriptor and generic
        // signature are renamed.
        return super.visitField(access, convertedName, convertedDesc, convertedSignautre, value);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature,
            String[] exceptions) {
        String convertedName = convertMethodName(name);
        String convertedDesc = convertMethodDesc(desc);
        String convertedSignautre = convertSignature(signature);
        String[] convertedExceptions = getConvertedClassNames(exceptions);

        MethodVisitor methodVisitor = super
                .visitMethod(access, convertedName, convertedDesc, convertedSignautre,
                        convertedExceptions);

        // The label joins the converted class, name and descriptor; for example, owner a/B with
        // method run and ()V gives a/B.run()V.
        return createMethodVisitor(methodVisitor, convertedClassName + "." + convertedName
                + convertedDesc);
    }

    /**
     * The base version wraps the downstream visitor in a StringConverterMethodVisitor that shares
     * this converter. Subclasses can return a different wrapper.
     */
    protected MethodVisitor createMethodVisitor(MethodVisitor methodVisitor, String name) {
        return new StringConverterMethodVisitor(methodVisitor, stringConverter);
    }

    /**
     * A null array, meaning no interfaces or no thrown exceptions, stays null. Otherwise a new
     * array of the same length holds each name converted in order, and the caller's array is left
     * unchanged.
     */
    protected String[] getConvertedClassNames(String[] origs) {
        if (origs == null)
            return null;
        String[] result = new String[origs.length];
        for (int i = 0; i < origs.length; ++i) {
            result[i] = convertClassName(origs[i]);
        }
        return result;
    }

    /**
     * Each hook passes one kind of string straight to the converter, so overriding a hook changes
     * every place in this visitor that uses that kind.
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
}
