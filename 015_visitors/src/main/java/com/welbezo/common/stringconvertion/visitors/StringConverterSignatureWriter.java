/*
 * Builds a generic signature string while renaming the names inside it, as a signature is replayed
 * into this writer, for example by ASM's SignatureReader. Class and inner-class names go through
 * class-name conversion. Formal type parameters and their uses both go through local-name
 * conversion, so a declaration such as T and every reference to T stay consistent.
 */
package com.welbezo.common.stringconvertion.visitors;

import com.welbezo.common.util.string.SimpleStringConverter;

import org.objectweb.asm.signature.SignatureWriter;

public class StringConverterSignatureWriter extends SignatureWriter {

    private final SimpleStringConverter stringConverter;

    public StringConverterSignatureWriter(SimpleStringConverter stringConverter) {
        this.stringConverter = stringConverter;
    }

    @Override
    public void visitClassType(String name) {
        // The converted name is written in place of the original, so toString returns the renamed
        // signature.
        String sanitizedName = stringConverter.convertClassName(name);
        super.visitClassType(sanitizedName);
    }

    @Override
    public void visitFormalTypeParameter(String name) {
        String localName = stringConverter.convertLocalName(name);
        super.visitFormalTypeParameter(localName);
    }

    @Override
    public void visitInnerClassType(String name) {
        // An inner class type carries only its simple name after the outer type, yet it uses the
        // same class-name conversion.
        String sanitizedClassName = stringConverter.convertClassName(name);
        super.visitInnerClassType(sanitizedClassName);
    }

    @Override
    public void visitTypeVariable(String name) {
        String localName = stringConverter.convertLocalName(name);
        super.visitTypeVariable(localName);
    }

}
