/*
 * Class visitor that strips a class down to its shape: class annotations are dropped, field
 * initial values are removed and field annotations filtered, and each method body goes through
 * DemolishorMethodVisitor. Before the class header is passed on, it registers six neutral
 * constants so they get low constant pool indexes.
 */
package com.welbezo.common.sanitizer.visitors;

import com.welbezo.common.util.string.SimpleStringConverter;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class DemolishorClassVisitor extends SanitizerClassVisitor {

    private int maxHandledCodeLength;

    public DemolishorClassVisitor(DemolishorClassWriter demolishorClassWriter,
                                  SimpleStringConverter stringConverter, int maxHandledCodeLength) {
        super(demolishorClassWriter, stringConverter);
        this.maxHandledCodeLength = maxHandledCodeLength;
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // Every class annotation goes to the shared visitor, which has no delegate, so none
        // reaches the writer.
        return DemolishorAnnotationVisitor.instance;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Runs before super.visit so these constants enter the pool ahead of anything the header
        // adds.
        visitDefaultConstants();
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    protected MethodVisitor createMethodVisitor(MethodVisitor methodVisitor, String name) {
        return new DemolishorMethodVisitor(methodVisitor, stringConverter, name, maxHandledCodeLength);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        // Passing null instead of value drops any constant initial value of the field.
        return new DemolishorFieldVisitor(super.visitField(access, name, desc, signature, null));
    }

    private void visitDefaultConstants() {
        final int integerIndex = cv.visitConst(0);
        final int doubleIndex = cv.visitConst(0d);
        final int floatIndex = cv.visitConst(0f);
        final int longIndex = cv.visitConst(0L);
        final int stringIndex = cv.visitConst("");
        final int typeIndex = cv.visitConst(Type.getType(Object.class));
        // These values match the LDC replacements in DemolishorMethodVisitor, and any index above
        // 255 fails the whole class.
        if (integerIndex > 255 || doubleIndex > 255 || floatIndex > 255 || longIndex > 255
                || stringIndex > 255 || typeIndex > 255) {
            throw new IllegalStateException("Constant pool is too large too early.");
        }
    }
}
