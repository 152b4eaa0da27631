/*
 * Physical builder variant that stores each class's input bytes unchanged instead of rewriting
 * them. It supplies its own entry type, which derives the sanitized class name, and suffixes entry
 * names with ".raw". All the work happens in visitClass, and endVisitClass does nothing.
 */
package com.welbezo.common.sanitizer;

import com.welbezo.common.discovery.ClassFileData;
import com.welbezo.common.jar.builder.physical.PhysicalClassEntry;
import com.welbezo.common.jar.builder.physical.PhysicalJarBuilder;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.io.File;

import org.objectweb.asm.ClassVisitor;

public class RawBytecodeBuilder extends PhysicalJarBuilder
{
   
   public RawBytecodeBuilder(File folder, String jarName, SimpleStringConverter converter, int maxPhysicalPartSizeBytes, String backendJarNonce)
   {
      super(folder, jarName, maxPhysicalPartSizeBytes, converter, backendJarNonce);      
   }

   /**
    * Overrides the factory so entries fill their sanitized class name from the converter.
    */
   protected PhysicalClassEntry createClassEntry(String backendJarNonce)
   {
      return new RawBytecodeClassEntry(backendJarNonce, converter);
   }
   
   public ClassVisitor visitClass(ClassFileData classFileData)
   {
      setupClassEntry(physicalClassEntry, classFileData);

      // regular data
      addClassEntry(physicalClassEntry, classFileData.getClassBytes());
      // No visitor is returned because the entry has already been added with the raw bytes.
      return null;
   }

   public void endVisitClass(boolean success)
   {
   }

   public String getName()
   {
      return "Raw Bytecode Builder";
   }

   @Override
   public String getEntryName(int entryId)
   {
      StringBuilder builder = new StringBuilder();
      // For example, a base entry name "X" becomes "X.raw".
      builder.append(super.getEntryName(entryId));
      builder.append(".raw");
      return builder.toString();
   }
}
