/*
 * Builds the logical jar description, where package and class names are replaced by names from a
 * string converter that is locked so its mapping cannot change. getLogicalBuilder extends the
 * parent's proto with a package tree. Each package name in the inherited jarPackages is converted
 * and linked under its parent package. Only the roots are added to the proto, so nested packages
 * reach the output through their parents.
 */
package com.welbezo.common.sanitizer;

import com.welbezo.common.jar.builder.JarPackageData;
import com.welbezo.common.jar.builder.logical.LogicalJarBuilder;
import com.welbezo.common.messages.SanitizerProto;
import com.welbezo.common.util.string.SimpleStringConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LogicalSanitizer extends LogicalJarBuilder
{

   private final SimpleStringConverter stringConverter;

   public LogicalSanitizer(String jarName, SimpleStringConverter stringConverter, int maxLogicalPartSizeBytes)
   {
      super(jarName, maxLogicalPartSizeBytes);

      if(stringConverter == null)
      {
         throw new IllegalArgumentException();
      }

      this.stringConverter = stringConverter;

      // make sure conversion is not altered
      this.stringConverter.lock();
   }

   /**
    * Class names go through the same locked converter, so repeated calls give the same name.
    */
   protected String getClassNewName(String classOrigName)
   {
      return stringConverter.convertClassName(classOrigName);
   }

   @Override
   public SanitizerProto.PJarLogicalBuilder.Builder getLogicalBuilder()
   {
      SanitizerProto.PJarLogicalBuilder.Builder result = super.getLogicalBuilder();

      // Only top-level packages are added here. Deeper packages are nested inside them.
      result.addAllPackages(buildJarPackages());

      return result;
   }

   private Collection<SanitizerProto.PJarPackage> buildJarPackages()
   {
      // topPackages holds only the roots, keyed by original name. allPackages memoizes every node,
      // so each package object is created once even when many children share a parent.
      Map<String, JarPackageData> topPackages = new HashMap<>();

      Map<String, JarPackageData> allPackages = new HashMap<>();

      for(String packageName : jarPackages)
      {
         addPackage(allPackages, topPackages, packageName);
      }

      ArrayList<SanitizerProto.PJarPackage> result = new ArrayList<>();

      for(JarPackageData packageData : topPackages.values())
      {
         result.add(packageData.toProto());
      }

      return result;
   }

   /**
    * Returns the existing node or creates one, then walks up by '/' separators. For "a/b/c" it
    * creates c, recurses on "a/b", which recurses on "a"; "a" becomes top-level, "b" is attached
    * to "a", and "c" is attached to "b".
    */
   private JarPackageData addPackage(Map<String, JarPackageData> allPackages,
                                     Map<String, JarPackageData> topPackages,
                                     String packageName)
   {
      JarPackageData result = allPackages.get(packageName);
      if(result != null)
      {
         // The early return also prevents duplicate links. If both "a/b" and "a/b/c" are listed,
         // the second visit to "a/b" returns here instead of adding it to "a" again.
         return result;
      }

      //
      // convert to new name
      //

      String convertedName = stringConverter.convertPackageName(packageName);

      result = new JarPackageData(convertedName);

      allPackages.put(packageName, result);

      //
      // Is top level?
      //

      int index = packageName.lastIndexOf('/');
      // No slash, including the empty default-package name, makes the package a root.
      if(index >= 0)
      {
         String parentPackage = packageName.substring(0, index);
         JarPackageData parentData = addPackage(allPackages, topPackages, parentPackage);
         parentData.addPackage(result);
      }
      else
      {
         // top level
         topPackages.put(packageName, result);
      }

      return result;
   }

   public String getName()
   {
      return "Logical Sanitizer";
   }
}
