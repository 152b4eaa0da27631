/*
 * Holds one method description: name, desc, access flags, length, a list of string pairs for
 * locals and an Integer-to-Integer map for instructions to lines. Each is set in the constructor
 * and read back through getters.
 */
package com.welbezo.bugtale.service.classgenerator;

import com.welbezo.common.util.collections.Pair;

import java.util.List;
import java.util.Map;

public class JavaMethod {
    private String name;
    private String desc;
    private int accessFlags;
    private int length;
    private List<Pair<String, String>> locals;
    private Map<Integer, Integer> instructionsToLines;

    /**
     * The list and map are stored by reference, so later changes made by the caller show through
     * the getters.
     */
    public JavaMethod(
            String name,
            String desc,
            int accessFlags,
            int length,
            List<Pair<String, String>> locals,
            Map<Integer, Integer> instructionsToLines) {
        this.name = name;
        this.desc = desc;
        this.accessFlags = accessFlags;
        this.length = length;
        this.locals = locals;
        this.instructionsToLines = instructionsToLines;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getAccessFlags() {
        return accessFlags;
    }

    public int getLength() {
        return length;
    }

    public List<Pair<String, String>> getLocals() {
        return locals;
    }

    public Map<Integer, Integer> getInstructionsToLines() {
        return instructionsToLines;
    }
}
