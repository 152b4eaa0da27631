/*
 * Writes and reads back an invisible class annotation that carries a checksum string. The writer
 * emits the annotation with a single "value" element through an ASM ClassVisitor. The two readers
 * recover it either by streaming raw class bytes through an extractor visitor or by scanning an
 * already parsed ClassNode. The writer and the tree reader both depend on the descriptor and
 * element-name constants, so changing either one stops extraction from classes written earlier.
 */
package com.welbezo.common.sanitizer;

import com.welbezo.common.sanitizer.visitors.ChecksumExtractorClassVisitor;

import java.util.List;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public class ChecksumAnnotator
{

   /**
    * JVM internal descriptor form. The tree reader matches annotations against exactly this
    * string.
    */
   public static final String ORIGINAL_CLASS_CHECKSUM_DESC   = "Lcom/welbezo/common/sanitizer/OriginalClassChecksum;";

   public static final String ORIGINAL_CLASS_CHECKSUM_VALUE  = "value";

   public static void annotateOriginalClassChecksum(ClassVisitor classVisitor, String originalChecksum)
   {
      // Passing false makes the annotation invisible at runtime, which is why the ClassNode reader
      // looks only at invisibleAnnotations.
      AnnotationVisitor annotationVisitor = classVisitor.visitAnnotation(ORIGINAL_CLASS_CHECKSUM_DESC, false);

      annotationVisitor.visit(ORIGINAL_CLASS_CHECKSUM_VALUE, originalChecksum);

      annotationVisitor.visitEnd();
   }

   public static String extractOriginalClassChecksum(byte[] classBytes)
   {
      ClassReader classReader = new ClassReader(classBytes);

      ChecksumExtractorClassVisitor extractorClassVisitor = new ChecksumExtractorClassVisitor();

      // Flags 0 make ASM parse the whole class. The extractor collects the checksum while it is
      // visited and exposes it afterwards.
      classReader.accept(extractorClassVisitor, 0);

      return extractorClassVisitor.getClassChecksum();
   }

   public static String extractOriginalClassChecksum(ClassNode classNode)
   {
      // ASM leaves this list null when the class has no invisible annotations at all.
      List<AnnotationNode> annotations = classNode.invisibleAnnotations;
      if(annotations == null)
      {
         return null;
      }

      for(AnnotationNode annotation : annotations)
      {
         String desc = annotation.desc;
         if(!ORIGINAL_CLASS_CHECKSUM_DESC.equals(desc))
         {
            continue;
         }

         //
         // match - now we expect ONE key/value pair. where value is a class checksum
         //

         List<Object> values = annotation.values;
         // ASM stores annotation elements as a flat list of alternating names and values, so a
         // single element gives size 2, for example ["value", "abc"]. Any other size means the
         // annotation is malformed.
         if((values == null) || (values.size() != 2))
         {
            // either no values list or a bad number of values - we return null
            return null;
         }

         Object key = values.get(0);
         if(!ORIGINAL_CLASS_CHECKSUM_VALUE.equals(key))
         {
            // we expected one key ONLY whose key equals 'value'
            return null;
         }

         Object value = values.get(1);
         if(!(value instanceof String))
         {
            // we expected a string as a class checksum
            return null;
         }

         return (String) value;
      }

      // No annotation with the checksum descriptor was present.
      return null;
   }
}
