/*
 * Shared helpers: creating a matched writer and visitor pair, looking up class entries in a
 * physical builder proto by hash, and mapping names to 64-bit hashes. They also encode method
 * hashes as prefixed "live" method names and build builder file names. The central hashing rule:
 * strings in the protected set are hashed with UniversalHasher.hash, and all others are decoded
 * from symbol form with fromSymbol. Comparison, live-name decoding and symbol conversion all
 * follow this rule, so they agree with one another.
 */
package com.welbezo.common.sanitizer;

import com.google.common.collect.Sets;
import com.welbezo.common.messages.SanitizerProto;
import com.welbezo.common.sanitizer.converters.UniversalHashConverter;
import com.welbezo.common.sanitizer.visitors.DemolishorClassVisitor;
import com.welbezo.common.sanitizer.visitors.DemolishorClassWriter;
import com.welbezo.common.sanitizer.visitors.SanitizerClassVisitor;
import com.welbezo.common.stringconvertion.converters.StringConverter;
import com.welbezo.common.util.collections.Pair;
import com.welbezo.common.util.hash.UniversalHasher;
import com.welbezo.common.util.string.SimpleStringConverter;
import com.welbezo.common.util.string.StringUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;

public class SanitizerUtil
{
   /**
    * Marks a method name whose remainder is a symbol. isLiveMethod and fromLiveFrame test for this
    * exact prefix.
    */
   public static final String                                  LIVE_METHOD_PREFIX     = "#!LIVE_NAMER!!!:P_";

   public static final String                                  DEFAULT_PREFIX         = "J";

   /**
    * Built once when the class loads.
    */
   private static final Set<String>                            protectedStrings       = compileProtectedStrings();

   /**
    * Orders names by hash rather than by text. A plain name and its live form therefore compare
    * equal when they map to the same hash. An explicit comparison is used instead of subtraction,
    * which could overflow for 64-bit hashes.
    */
   private static final Comparator<String>                     METHOD_NAME_COMPARATOR = new Comparator<String>()
                                                                                      {

                                                                                         @Override
                                                                                         public int compare(String o1,
                                                                                                            String o2)
                                                                                         {
                                                                                            long hash1 = hashFromMethodName(o1);
                                                                                            long hash2 = hashFromMethodName(o2);

                                                                                            if(hash1 == hash2)
                                                                                            {
                                                                                               return 0;
                                                                                            }

                                                                                            return hash1 < hash2 ? -1 : 1;
                                                                                         }
                                                                                      };

   private static Set<String> compileProtectedStrings()
   {
      Set<String> protectedStrings = Sets.newHashSet();

      // Only the first member of each pair is kept, and duplicates collapse in the set.
      Collection<Pair<String, Integer>> protectedItems = StringConverter.getStringsToProtect(true);

      for(Pair<String, Integer> protectedItem : protectedItems)
      {
         protectedStrings.add(protectedItem.getFirst());
      }

      return protectedStrings;
   }

   public static ClassWriter getClassWriter()
   {
      return new DemolishorClassWriter();
   }

   public static SanitizerClassVisitor getClassVisitor(ClassVisitor nextVisitor, SimpleStringConverter stringConverter,
                                                       int maxHandledCodeLength)
   {
      // The visitor works only with a DemolishorClassWriter, so the writer must come from
      // getClassWriter. Any other writer throws.
      if(!(nextVisitor instanceof DemolishorClassWriter))
      {
         throw new IllegalStateException(nextVisitor.toString());
      }

      return new DemolishorClassVisitor((DemolishorClassWriter) nextVisitor, stringConverter, maxHandledCodeLength);
   }

   public static String getClassNameByHash(SanitizerProto.PJarPhysicalBuilder jarBuilder, long classHash)
   {
      SanitizerProto.PJarBuilderClassEntry entry = getClassEntryByHash(jarBuilder, classHash);

      if(entry != null)
      {
         return entry.getClassName();
      }

      return null;
   }

   /**
    * Linear scan over every part and entry. The first entry whose hash matches, in part order, is
    * returned, or null if none matches.
    */
   public static SanitizerProto.PJarBuilderClassEntry getClassEntryByHash(SanitizerProto.PJarPhysicalBuilder jarBuilder, long classHash)
   {
      // TODO - optimize
      for(SanitizerProto.PJarBuilderPhysicalPart part : jarBuilder.getPhysicalPartsList())
      {
         for(SanitizerProto.PJarBuilderClassEntry entry : part.getEntriesList())
         {
            if(entry.getClassHash() == classHash)
            {
               return entry;
            }
         }
      }

      return null;
   }

   public static long getSanitizedPackageHash(String value)
   {
      if(value == null)
      {
         throw new IllegalArgumentException();
      }

      // The empty default-package name is hashed directly instead of going through the symbol
      // path.
      if(value.isEmpty())
      {
         // special case for default package
         return UniversalHasher.hash(value);
      }

      return getSanitizedHash(value);
   }

   /**
    * Non-protected values are treated as symbol text and decoded with fromSymbol. Protected ones
    * are hashed as plain strings.
    */
   public static long getSanitizedHash(String value)
   {
      if(value == null)
      {
         throw new IllegalArgumentException();
      }

      if(protectedStrings.contains(value))
      {
         // protected string - don't penalize by using self made symbol conversions.
         // use standard (well not that standard) string hash method
         return UniversalHasher.hash(value);
      }

      return UniversalHasher.fromSymbol(value);
   }

   public static SimpleStringConverter getNewConverter(boolean protectClasses)
   {
      return new UniversalHashConverter(DEFAULT_PREFIX, protectClasses);
   }

   /**
    * Converts the hash to a symbol and adds the prefix. For non-protected symbols, fromLiveFrame
    * reverses this.
    */
   public static String toLiveFrame(long methodHash)
   {
      return toLiveFrame(UniversalHasher.toSymbol(methodHash));
   }

   public static String toLiveFrame(String methodSymbol)
   {
      return LIVE_METHOD_PREFIX + methodSymbol;
   }

   /**
    * Throws IllegalArgumentException when the prefix is missing. The remainder is decoded with the
    * same protected/symbol rule as getSanitizedHash.
    */
   public static long fromLiveFrame(String methodName)
   {
      if(!isLiveMethod(methodName))
      {
         throw new IllegalArgumentException(methodName);
      }

      String encoded = methodName.substring(LIVE_METHOD_PREFIX.length());

      if(SanitizerUtil.protectedStrings.contains(encoded))
      {
         return UniversalHasher.hash(encoded);
      }
      else
      {
         long result = UniversalHasher.fromSymbol(encoded);

         return result;
      }
   }

   public static boolean compareMethodNames(String firstMethodName, String secondMethodName)
   {
      return (METHOD_NAME_COMPARATOR.compare(firstMethodName, secondMethodName) == 0);
   }

   public static Comparator<String> getMethodNameComparator()
   {
      return METHOD_NAME_COMPARATOR;
   }

   /**
    * Accepts both live-prefixed and plain names, so either form of the same method yields one
    * hash.
    */
   protected static long hashFromMethodName(String methodName)
   {
      if(isLiveMethod(methodName))
      {
         return fromLiveFrame(methodName);
      }

      return getSanitizedHash(methodName);
   }

   /**
    * Normalizes both name forms to a single symbol by going through the hash.
    */
   public static String symbolFromMethodName(String methodName)
   {
      long methodHash;
      
      if(isLiveMethod(methodName))
      {
         methodHash = fromLiveFrame(methodName);
      }
      else
      {
         methodHash = getSanitizedHash(methodName);
      }

      return UniversalHasher.toSymbol(methodHash);
   }

   public static boolean isLiveMethod(String methodName)
   {
      // Throws NullPointerException on a null name.
      return methodName.startsWith(LIVE_METHOD_PREFIX);
   }

   public static String toPhysicalBuilderFileName(String jarId)
   {
      // For example, "j1" gives "j1.builder.physical.proto.data".
      return StringUtil.join("", new String[] { jarId, ".builder", ".physical", ".proto.data" });
   }

   public static String toLogicalBuilderFileName(String jarId)
   {
      return StringUtil.join("", new String[] { jarId, ".builder.logical.proto.data" });
   }

   public static String toRawPhysicalBuilderFileName(String jarId)
   {
      // For example, "j1" gives "j1.builder.physical.raw.proto.data".
      return StringUtil.join("", new String[] { jarId, ".builder", ".physical", ".raw", ".proto.data" });
   }
   
   public static String toJarClassNamesFileName(String serviceId, String jarId)
   {
      // For example, service "s" and jar "j1" give "s.j1.classNames.raw.data".
      return StringUtil.join("", new String[] { serviceId, ".", jarId, ".classNames.raw.data" });
   }
}
