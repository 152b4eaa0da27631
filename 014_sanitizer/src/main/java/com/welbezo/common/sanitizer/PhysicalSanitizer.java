/*
 * Produces rewritten class bytes for the physical jar. For each class, visitClass creates a fresh
 * writer and sanitizing visitor, stores them in fields, and fills the inherited entry with the
 * class name, name hash and checksum of the input bytes. The caller drives the class through the
 * returned visitor and then calls endVisitClass. On success, endVisitClass records hashed
 * overloads and adds the writer's bytes with the checksum annotation appended. The writer and
 * visitor fields hold state for one class at a time, so visits must not interleave.
 */
package com.welbezo.common.sanitizer;

import com.welbezo.common.discovery.ClassFileData;
import com.welbezo.common.jar.builder.physical.PhysicalClassEntry;
import com.welbezo.common.jar.builder.physical.PhysicalJarBuilder;
import com.welbezo.common.messages.SanitizerProto;
import com.welbezo.common.sanitizer.visitors.SanitizerClassVisitor;
import com.welbezo.common.util.checksum.ClassChecksumer;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

public class PhysicalSanitizer extends PhysicalJarBuilder
{

   /**
    * Receives the output of currVisitor. It is replaced on every visitClass call.
    */
   private ClassWriter           currWriter;

   private SanitizerClassVisitor currVisitor;

   /**
    * Passed unchanged to each sanitizing visitor that is created.
    */
   private int                   maxHandledCodeLength;

   public PhysicalSanitizer(File folder, String jarName, SimpleStringConverter stringConverter, int maxPhysicalPartSizeBytes, String backendJarNonce,
                            int maxHandledCodeLength)
   {
      super(folder, jarName, maxPhysicalPartSizeBytes, stringConverter, backendJarNonce);

      if(stringConverter == null)
      {
         throw new IllegalArgumentException(jarName);
      }

      this.maxHandledCodeLength = maxHandledCodeLength;

      // make sure conversion is not altered
      converter.lock();
   }

   @Override
   protected void setupClassEntry(PhysicalClassEntry classEntry, ClassFileData classFileData)
   {
      String className = classFileData.getClassName();

      // Hashes the original class name, not its converted form.
      long classHash = converter.hashValue(className);

      // compute checksum of original class
      String originalClassChecksum = ClassChecksumer.checksumClass(className, classFileData.getClassBytes());

      classEntry.setup(className, originalClassChecksum, classHash);
   }

   private ClassVisitor getClassVisitor()
   {
      currWriter = SanitizerUtil.getClassWriter();

      currVisitor = SanitizerUtil.getClassVisitor(currWriter, converter, maxHandledCodeLength);

      return currVisitor;
   }

   public ClassVisitor visitClass(ClassFileData classFileData)
   {
      // Creates a new writer and visitor pair so nothing from the previous class carries over.
      ClassVisitor classVisitor = getClassVisitor();

      setupClassEntry(physicalClassEntry, classFileData);

      return classVisitor;
   }

   /**
    * descriptorMap maps each method name to the descriptors seen for it. Only names with more than
    * one descriptor are recorded, as hashes. For example, "run" with "()V" and "(I)V" yields one
    * entry holding the name hash and two descriptor hashes, while a name with one descriptor adds
    * nothing.
    */
   private void addMethodsOverloads()
   {
      // analyze
      Map<String, List<String>> descriptorMap = currVisitor.getMethodDescriptorsMap();

      for(Map.Entry<String, List<String>> entry : descriptorMap.entrySet())
      {
         String methodName = entry.getKey();

         List<String> methodDescriptors = entry.getValue();

         // only methods with overloads are recorded
         boolean isOverloaded = methodDescriptors.size() > 1;

         if(!isOverloaded)
         {
            // skip if no overload discovered
            continue;
         }

         // create new data
         SanitizerProto.PJarBuilderMethodEntry.Builder methodBuilder = SanitizerProto.PJarBuilderMethodEntry.newBuilder();

         // add method name
         long methodHash = converter.hashValue(methodName);
         methodBuilder.setMethodHash(methodHash);

         // add all overloaded signatures for this method
         for(String methodDesc : methodDescriptors)
         {
            long descHash = converter.hashValue(methodDesc);
            methodBuilder.addDescriptorHash(descHash);
         }

         SanitizerProto.PJarBuilderMethodEntry method = methodBuilder.build();

         physicalClassEntry.addMethodOverload(method);
      }
   }

   /**
    * Pairs the current entry's original-class checksum (first) with its demolished checksum
    * (second).
    */
   public Pair<String, String> getChecksumLogicalToDemolished()
   {
      return Pair.of(physicalClassEntry.getOriginalClassChecksum(), physicalClassEntry.getDemolishedChecksum());
   }

   /**
    * Must run after traversal has finished. The annotation is written straight to the writer, so
    * it does not pass through the sanitizing visitor's renaming.
    */
   private byte[] getEntryBytecode(PhysicalClassEntry classEntry)
   {
      // add the annotation to the current class
      ChecksumAnnotator.annotateOriginalClassChecksum(currWriter, classEntry.getOriginalClassChecksum());

      return currWriter.toByteArray();
   }

   public void endVisitClass(boolean success)
   {
      // On failure the entry is not added and the writer's output is dropped.
      if(success)
      {
         // Overloads are attached before the entry is added, so they are included with it.
         addMethodsOverloads();
         addClassEntry(physicalClassEntry, getEntryBytecode(physicalClassEntry));
      }
   }

   public String getName()
   {
      return "Physical Sanitizer";
   }
}
