/*
 * Physical class entry that, on finalization, converts the original class name recorded in its
 * builder and stores the result as the sanitized name.
 */
package com.welbezo.common.sanitizer;

import com.welbezo.common.jar.builder.physical.PhysicalClassEntry;
import com.welbezo.common.util.string.SimpleStringConverter;

public class RawBytecodeClassEntry extends PhysicalClassEntry
{

   private final SimpleStringConverter stringConverter;

   public RawBytecodeClassEntry(String backendJarNonce, SimpleStringConverter stringConverter)
   {
      super(backendJarNonce);

      this.stringConverter = stringConverter;
   }

   protected void finalizeBuilder()
   {
      // Relies on the class name having been set on the builder before finalizeBuilder runs.
      String originalClassName = builder.getClassName();
      builder.setSanitizedClassName(stringConverter.convertClassName(originalClassName));
   }
}
