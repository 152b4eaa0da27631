/*
 * Base for converters that rename class, package, method, field and local names through a single
 * internalConvert hook that subclasses supply. Class names are split at the last slash into a
 * package and a simple name, and each part is converted separately. Descriptors and signatures are
 * handed to StringConverterUtil along with this converter. Names in the protected set are returned
 * unchanged.
 */
package com.welbezo.bugtale.service.zeus.symbols.converters;

import com.welbezo.common.stringconvertion.StringConverterUtil;
import com.welbezo.common.stringconvertion.converters.StringConverter;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.util.Collection;
import java.util.HashSet;

public abstract class BaseSymbolsConverter implements SimpleStringConverter {

    /**
     * Filled once in the constructor and only read afterward.
     */
    protected final Collection<String> protectedStrings = new HashSet<String>();

    public BaseSymbolsConverter() {
        this(true);
    }

    public BaseSymbolsConverter(boolean protectClasses) {
        // Only the string half of each pair is kept; the integer is dropped.
        for (Pair<String, Integer> stringToProtect : StringConverter.getStringsToProtect(protectClasses)) {
            this.protectedStrings.add(stringToProtect.getFirst());
        }
    }

    /**
     * Lookups in either direction are not supported on this base class; every call throws.
     */
    public String getConvertedValue(String origValue) {
        throw new IllegalStateException();
    }

    public String getOriginalValue(String convertedValue) {
        throw new IllegalStateException();
    }

    public void lock() {
        // nothing to do here
    }

    @Override
    public String convertClassName(String origValue) {

        // Null and empty names pass through unchanged.
        if (origValue == null || origValue.length() == 0) {
            return origValue;
        }

        // Protection is checked against the whole class name as given, not against its parts.
        if (this.protectedStrings.contains(origValue)) {
            return origValue;
        }

        String convertedValue = null;

        // Example: a/b/C splits into package a/b and class C; convertPackageName converts a/b as
        // one string, then the two results are rejoined with a slash.
        int location = origValue.lastIndexOf('/');
        if (location == -1) {
            convertedValue = internalConvert(origValue);
        } else {
            String packageName = origValue.substring(0, location);
            String className = origValue.substring(location + 1);
            String convertedPackageName = convertPackageName(packageName);
            String convertedClassName = internalConvert(className);

            // If either part fails to convert, the whole result is null.
            if (convertedPackageName != null && convertedClassName != null) {
                convertedValue = convertedPackageName + "/" + convertedClassName;
            }
        }
        return convertedValue;
    }

    @Override
    public String convertMethodName(String origValue) {
        return internalConvert(origValue);
    }

    @Override
    public String convertMethodDesc(String origValue) {
        return StringConverterUtil.convertMethodDesc(origValue, this);
    }

    @Override
    public String convertFieldName(String origValue) {
        return internalConvert(origValue);
    }

    public String convertFieldDesc(String origValue) {
        return StringConverterUtil.convertType(origValue, this);
    }

    public String convertLocalName(String origValue) {
        return internalConvert(origValue);
    }

    public String convertSignature(String origValue) {
        return StringConverterUtil.convertSignature(origValue, this);
    }

    @Override
    public String convertPackageName(String origValue) {
        return internalConvert(origValue);
    }

    /**
     * Subclasses define the mapping; convertClassName treats a null return as a failed conversion.
     */
    protected abstract String internalConvert(String origValue);

    public boolean isProtected(String value) {
        return this.protectedStrings.contains(value);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Hashing is not available on the base converter.
     */
    @Override
    public long hashValue(String value) {
        throw new UnsupportedOperationException();
    }
}
