/*
 * ASM visitor that writes the names found in a class's declarations into three sets owned by the
 * caller, so several classes can add to the same sets. Class names come from the class itself, its
 * superclass, its interfaces, its generic signatures, its method descriptors, its field types and
 * its declared exceptions; methods and fields add their own names. Returning null from visitMethod
 * and visitField tells ASM not to visit their bodies or annotations.
 */
package com.welbezo.bugtale.service.tailor.namer;

import com.welbezo.common.util.JavaUtil;

import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class NickelClassVisitor extends ClassVisitor {
  private final Set<String> classNames;
  private final Set<String> methodNames;
  private final Set<String> fieldNames;

  public NickelClassVisitor(Set<String> classNames, Set<String> methodNames, Set<String> fieldNames) {
    super(Opcodes.ASM9);
    this.classNames = classNames;
    this.methodNames = methodNames;
    this.fieldNames = fieldNames;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    classNames.add(name);
    if (signature != null) {
      classNames.addAll(JavaUtil.getSignatureClassNames(signature));
    }
    // superName is null for java/lang/Object, which has no superclass.
    if (superName != null) {
      classNames.add(superName);
    }

    if (interfaces != null) {
      for (String interfaceName : interfaces) {
        classNames.add(interfaceName);
      }
    }
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    methodNames.add(name);

    // Every method has a descriptor, which gives its parameter and return types. The generic
    // signature is optional, so it is checked for null.
    classNames.addAll(JavaUtil.getDescriptorClassNames(desc));
    if (signature != null) {
      classNames.addAll(JavaUtil.getSignatureClassNames(signature));
    }

    if (exceptions != null) {
      for (String exceptionName : exceptions) {
        classNames.add(exceptionName);
      }
    }

    return null;
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    fieldNames.add(name);

    // A field descriptor names at most one type, so a single lookup is enough; a null result adds
    // nothing.
    final String fieldClassName = JavaUtil.getDescriptorElementClassName(desc);
    if (fieldClassName != null) {
      classNames.add(fieldClassName);
    }

    if (signature != null) {
      classNames.addAll(JavaUtil.getSignatureClassNames(signature));
    }

    return null;
  }

}
