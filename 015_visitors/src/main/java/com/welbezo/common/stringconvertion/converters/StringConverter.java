package com.welbezo.common.stringconvertion.converters;

import com.welbezo.common.util.collections.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The names that a converter must keep as they are, because the JVM or the Java runtime looks
 * them up by name, each with its kind (one of the TYPE_ constants).
 */
public class StringConverter {

    public static final int TYPE_PACKAGE = 1;
    public static final int TYPE_CLASS = 2;
    public static final int TYPE_METHOD = 3;
    public static final int TYPE_FIELD = 5;

    private static final String[] PROTECTED_METHODS = { "<init>", "<clinit>", "main", "values", "valueOf",
            "equals", "hashCode", "toString", "clone", "finalize", "readObject", "writeObject", "readObjectNoData",
            "readResolve", "writeReplace" };

    private static final String[] PROTECTED_FIELDS = { "serialVersionUID", "serialPersistentFields" };

    private static final String[] PROTECTED_CLASSES = { "java/lang/Object", "java/lang/String", "java/lang/Class",
            "java/lang/Enum", "java/lang/Throwable", "java/lang/Exception", "java/lang/RuntimeException",
            "java/lang/Error", "java/io/Serializable" };

    /**
     * @param protectClasses also list the core runtime classes
     */
    public static Collection<Pair<String, Integer>> getStringsToProtect(boolean protectClasses) {
        List<Pair<String, Integer>> result = new ArrayList<Pair<String, Integer>>();

        add(result, PROTECTED_METHODS, TYPE_METHOD);
        add(result, PROTECTED_FIELDS, TYPE_FIELD);

        if (protectClasses) {
            add(result, PROTECTED_CLASSES, TYPE_CLASS);
        }

        return result;
    }

    private static void add(List<Pair<String, Integer>> result, String[] values, int type) {
        for (String value : values) {
            result.add(Pair.of(value, type));
        }
    }
}
