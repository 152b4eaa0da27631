/*
 * Value key for a method made of owner, name and descriptor. It can be built from ASM tree nodes,
 * renamed through a SimpleStringConverter, and sorted.
 */
package com.welbezo.bugtale.recording.instrument;

import com.welbezo.common.util.string.SimpleStringConverter;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class MethodKey implements Comparable<MethodKey> {
    
    private final String owner;
    private final String name;
    private final String desc;

    public MethodKey(String owner, String name, String desc) {
        // All three parts must be non-null, which lets equals, hashCode and compareTo dereference
        // them without checks. A converter that returns null makes convert throw here as well.
        if (owner == null || name == null || desc == null) {
            throw new IllegalArgumentException();
        }
        this.owner = owner;
        this.name = name;
        this.desc = desc;
    }

    public MethodKey(ClassNode classNode, MethodNode methodNode) {
        this(classNode.name, methodNode.name, methodNode.desc);
    }

    public MethodKey convert(SimpleStringConverter stringConverter) {
        return new MethodKey(
            stringConverter.convertClassName(owner),
            stringConverter.convertMethodName(name),
            stringConverter.convertMethodDesc(desc)
        );
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof MethodKey)) {
            return false;    
        }
        MethodKey mk = (MethodKey) o;
        return owner.equals(mk.owner) && name.equals(mk.name) && desc.equals(mk.desc);
    }

    @Override
    public int hashCode() {
        // XOR of the three hashes; equal keys give equal values because equals compares the same
        // three strings.
        return owner.hashCode() ^ name.hashCode() ^ desc.hashCode();
    }

    @Override
    public String toString() {
        // Owner and name are joined by '.' and the descriptor follows directly. For example, owner
        // "a/B", name "foo" and desc "(I)V" give "a/B.foo(I)V".
        StringBuilder result = new StringBuilder();
        result.append(owner);
        result.append('.');
        result.append(name);
        result.append(desc);
        return result.toString();
    }

    public String getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public int compareTo(MethodKey o) {
        // Sorts by name first, then descriptor, then owner, so overloads of one name sit together.
        // It returns 0 exactly when equals is true.
        int result = name.compareTo(o.name);
        if (result != 0) {
            return result;    
        }
        result = desc.compareTo(o.desc);
        if (result != 0) {
            return result;    
        }
        return owner.compareTo(o.owner);
    }
}
