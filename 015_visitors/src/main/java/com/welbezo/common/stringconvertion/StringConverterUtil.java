package com.welbezo.common.stringconvertion;

import com.welbezo.common.stringconvertion.visitors.StringConverterSignatureWriter;
import com.welbezo.common.util.string.SimpleStringConverter;

import org.objectweb.asm.Type;
import org.objectweb.asm.signature.SignatureReader;

/**
 * Rewrites the class names inside descriptors and signatures through a converter; everything else
 * is kept.
 */
public class StringConverterUtil {

    /**
     * A field descriptor: "[La/B;" gives "[L" + convertClassName("a/B") + ";". Primitive types
     * are returned as given.
     */
    public static String convertType(String desc, SimpleStringConverter converter) {
        Type type = Type.getType(desc);

        switch (type.getSort()) {
            case Type.OBJECT:
                return "L" + converter.convertClassName(type.getInternalName()) + ";";
            case Type.ARRAY:
                String prefix = desc.substring(0, type.getDimensions());
                return prefix + convertType(type.getElementType().getDescriptor(), converter);
            default:
                return desc;
        }
    }

    /**
     * A method descriptor, with each argument and the return type converted as by convertType.
     */
    public static String convertMethodDesc(String desc, SimpleStringConverter converter) {
        StringBuilder sb = new StringBuilder("(");

        for (Type argumentType : Type.getArgumentTypes(desc)) {
            sb.append(convertType(argumentType.getDescriptor(), converter));
        }

        sb.append(')');
        sb.append(convertType(Type.getReturnType(desc).getDescriptor(), converter));
        return sb.toString();
    }

    /**
     * A class, method or field signature; null gives null.
     */
    public static String convertSignature(String signature, SimpleStringConverter converter) {
        if (signature == null) {
            return null;
        }

        StringConverterSignatureWriter writer = new StringConverterSignatureWriter(converter);
        new SignatureReader(signature).accept(writer);
        return writer.toString();
    }
}
