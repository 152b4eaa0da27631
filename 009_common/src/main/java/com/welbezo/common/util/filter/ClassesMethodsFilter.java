/*
 * Decides whether a method, given as class name, method name and descriptor, should be filtered
 * out by looking it up in a set of three-part keys. The constructor fills the set with fixed
 * entries, each passed through the SimpleStringConverter. An empty part in a key works as a
 * wildcard, meaning any class, any descriptor, or every method of a class. shouldFilterMethod
 * builds the three wildcard forms of its input and reports a hit on any of them.
 */
package com.welbezo.common.util.filter;

import com.welbezo.common.util.string.SimpleStringConverter;
import com.welbezo.common.util.string.StringUtil;

import java.util.HashSet;
import java.util.Set;

public class ClassesMethodsFilter {

    private final Set<String> classMethodFilter = new HashSet<>();
    private final SimpleStringConverter converter;

    public ClassesMethodsFilter(SimpleStringConverter converter) {
        this.converter = converter;
        // Before conversion, class names are in the JVM internal form with slashes, and
        // descriptors are in the JVM method-descriptor form.
        classMethodFilter.add(convertAndBuildClassMethodAnyDescKey("java/lang/StringBuilder", "append"));
        classMethodFilter.add(convertAndBuildAllClassMethodsKey("java/lang/String"));
        classMethodFilter.add(convertAndBuildAnyMethodKey("hashCode", "()I"));
        classMethodFilter.add(convertAndBuildAnyMethodKey("toString", "()Ljava/lang/String;"));
        classMethodFilter.add(convertAndBuildAnyMethodKey("equals", "(Ljava/lang/Object;)Z"));
        classMethodFilter.add(convertAndBuildAnyMethodKey("<clinit>", "()V"));
    }

    /**
     * Arguments are used as given, with no conversion, so callers must pass names already in the
     * converter's output form or the fixed entries will not match. For class C, method m and
     * descriptor d, the keys tried are ("", m, d), (C, m, "") and (C, "", "").
     */
    public boolean shouldFilterMethod(String className, String methodName, String methodDesc) {
        String anyMethodKey = StringUtil.join(";", "", methodName, methodDesc);
        String classMethodAnyDescKey = StringUtil.join(";", className, methodName, "");
        String allClassMethodsKey = StringUtil.join(";", className, "", "");
        return classMethodFilter.contains(anyMethodKey) ||
                classMethodFilter.contains(allClassMethodsKey) ||
                classMethodFilter.contains(classMethodAnyDescKey);
    }

    private String convertAndBuildClassMethodAnyDescKey(String className, String methodName) {
        String convertedClass = converter.convertClassName(className);
        String convertedMethodName = converter.convertMethodName(methodName);
        return StringUtil.join(";", convertedClass, convertedMethodName, "");
    }

    private String convertAndBuildAllClassMethodsKey(String className) {
        String convertedClass = converter.convertClassName(className);
        return StringUtil.join(";", convertedClass, "", "");
    }

    private String convertAndBuildAnyMethodKey(String methodName, String methodDesc) {
        String convertedMethodName = converter.convertMethodName(methodName);
        String convertedMethoDesc = converter.convertMethodDesc(methodDesc);
        return StringUtil.join(";", "", convertedMethodName, convertedMethoDesc);
    }

}
