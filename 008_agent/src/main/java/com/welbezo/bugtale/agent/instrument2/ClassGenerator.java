/*
 * Builds a class that extends the given superclass and writes its bytes to a class file under the
 * given directory. writeClass drives the ClassWriter in a fixed order: members from
 * addCustomMembers, a no-arg constructor, a resetLocals method, then numbered fields of each kind.
 * Failures while writing are logged and not rethrown, so callers get no signal that the file is
 * missing.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.FileUtil;
import com.welbezo.bugtale.agent.IOUtil;
import com.welbezo.bugtale.agent.LoggerUtil;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.ClassWriter;
import com.welbezo.bugtale.agent.org.objectweb.asm.FieldVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;
import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.io.FileOutputStream;

/**
 * <p>
 * An abstract class generator.
 * </p>
 */
public abstract class ClassGenerator {
  protected final String className;
  protected final String superClassName;

  protected ClassGenerator(String cn, String sn) {
    this.className = cn;
    this.superClassName = sn;
  }
  
  /**
   * The counts give the number of fields of each kind, in the order object, int, long, float,
   * double. objectCount 2 and intCount 1 yield fields o0, o1 and i0, and resetLocals then nulls o0
   * and o1.
   */
  public final void writeClass(String sd, int objectCount, int i2, int i3, int i4, int i5) {
    ClassWriter classWriter = new ClassWriter(2);
    classWriter.visit(49,1,this.className,null,this.superClassName,null);
    addCustomMembers(classWriter);
    addConstructor(classWriter,this.superClassName);
    addResetLocalsMethod(classWriter,objectCount);
    addPrimitiveFields(classWriter,objectCount,i2,i3,i4,i5);
    classWriter.visitEnd();
    byte[] bytes = classWriter.toByteArray();
    FileOutputStream os = null;
    try {
      os = FileUtil.openClassFileForWrite(sd,this.className,false);
      os.write(bytes);
    } catch(Throwable t) {
      LoggerUtil.error("Failed to generate class: " + this.className, t);
    } finally {
      IOUtil.closeQuietly(os);
    }
  }

  private void addPrimitiveFields(ClassWriter classWriter, int objectCount, int intCount, int longCount, int floatCount, int doubleCount) {
    addFieldGroup(classWriter, objectCount, "o", "Ljava/lang/Object;");
    addFieldGroup(classWriter, intCount, "i", "I");
    addFieldGroup(classWriter, longCount, "l", "J");
    addFieldGroup(classWriter, floatCount, "f", "F");
    addFieldGroup(classWriter, doubleCount, "d", "D");
  }

  /**
   * Each field name is the prefix plus a zero-based index, and a count of zero or less adds no
   * fields.
   */
  private static void addFieldGroup(ClassVisitor classWriter, int count, String prefix, String desc) {
    for (int i = 0; i < count; i++) {
      FieldVisitor fv = classWriter.visitField(1,prefix + i,desc,null,null);
      fv.visitEnd();
    }
  }

  /**
   * Calls the superclass's no-arg constructor, so that superclass must provide one. visitMaxs(1,1)
   * covers the single pushed this reference and the one local that holds it.
   */
  private static void addConstructor(ClassWriter classWriter, String sn) {
    MethodVisitor mv = classWriter.visitMethod(1,"<init>","()V",null,null);
    mv.visitVarInsn(Opcodes.ALOAD,0);
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL,sn,"<init>","()V",false);
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(1,1);
    mv.visitEnd();
  }

  /**
   * Stores null into each object field from o0 up to o(objectCount-1) and leaves the primitive
   * fields untouched. A max stack of 2 covers this plus the null pushed before each PUTFIELD.
   */
  private void addResetLocalsMethod(ClassWriter classWriter, int objectCount) {
    MethodVisitor mv = classWriter.visitMethod(4, "resetLocals", "()V", null, null);
    for (int i=0; i<objectCount; i++) {
      mv.visitVarInsn(Opcodes.ALOAD,0);
      mv.visitInsn(Opcodes.ACONST_NULL);
      mv.visitFieldInsn(Opcodes.PUTFIELD,this.className,"o" + i,"Ljava/lang/Object;");
    }
    mv.visitInsn(Opcodes.RETURN);
    mv.visitMaxs(2,1);
    mv.visitEnd();
  }

  protected abstract void addCustomMembers(ClassWriter cv);
}
