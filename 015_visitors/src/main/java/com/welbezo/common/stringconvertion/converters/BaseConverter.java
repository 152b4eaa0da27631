package com.welbezo.common.stringconvertion.converters;

import com.welbezo.common.stringconvertion.StringConverterUtil;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.util.HashSet;
import java.util.Set;

/**
 * Converts each name as a whole through generateName, except protected names (see
 * StringConverter), which are kept. Descriptors and signatures have the class names inside them
 * converted. Subclasses decide how names are generated and whether pairs are stored; until lock is
 * called, every conversion is handed to internalSet.
 */
public abstract class BaseConverter implements SimpleStringConverter {

    protected final String prefix;

    private final boolean protectClasses;
    private final Set<String> protectedValues = new HashSet<String>();
    private volatile boolean locked;

    protected BaseConverter(String prefix, boolean protectClasses) {
        this.prefix = prefix;
        this.protectClasses = protectClasses;
    }

    /**
     * Marks the protected names; each is stored as converted to itself.
     */
    protected void loadProtectedValues() {
        for (Pair<String, Integer> value : StringConverter.getStringsToProtect(protectClasses)) {
            protectedValues.add(value.getFirst());
            internalSet(value.getFirst(), value.getFirst(), value.getSecond(), value.getFirst().hashCode());
        }
    }

    protected abstract void internalSet(String origValue, String convertedValue, int type, int hash);

    protected abstract String generateName(String origValue);

    public abstract boolean contains(String origValue);

    private String convert(String origValue, int type) {
        if ((origValue == null) || origValue.isEmpty() || isProtected(origValue)) {
            return origValue;
        }

        String convertedValue = generateName(origValue);

        if (!locked) {
            internalSet(origValue, convertedValue, type, origValue.hashCode());
        }

        return convertedValue;
    }

    @Override
    public void lock() {
        locked = true;
    }

    @Override
    public String convertClassName(String className) {
        return convert(className, StringConverter.TYPE_CLASS);
    }

    @Override
    public String convertMethodName(String methodName) {
        return convert(methodName, StringConverter.TYPE_METHOD);
    }

    @Override
    public String convertMethodDesc(String methodDesc) {
        return StringConverterUtil.convertMethodDesc(methodDesc, this);
    }

    @Override
    public String convertFieldName(String fieldName) {
        return convert(fieldName, StringConverter.TYPE_FIELD);
    }

    @Override
    public String convertFieldDesc(String fieldDesc) {
        return StringConverterUtil.convertType(fieldDesc, this);
    }

    @Override
    public String convertLocalName(String localName) {
        return convert(localName, StringConverter.TYPE_FIELD);
    }

    @Override
    public String convertSignature(String signature) {
        return StringConverterUtil.convertSignature(signature, this);
    }

    @Override
    public String convertPackageName(String packageName) {
        return convert(packageName, StringConverter.TYPE_PACKAGE);
    }

    /**
     * Universal values are not turned back into names here.
     */
    @Override
    public String convertUValue(long uValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isProtected(String name) {
        return protectedValues.contains(name);
    }
}
