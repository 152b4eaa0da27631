/*
 * Builds a map from converted names back to the names they came from. It covers class names, in
 * both full and simple form, method names, which are also keyed by a frame string made from a
 * hash, and field names. A name that the converter or a put helper rejects with an exception is
 * counted and skipped, and the count is logged once. Keys whose hash is in the skip set are then
 * removed, and an empty result comes back as null, not as an empty map. A later put replaces an
 * earlier one under the same key, so the order classes, then methods, then fields decides which
 * original name is kept.
 */
package com.welbezo.bugtale.service.tailor.namer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welbezo.common.sanitizer.SanitizerUtil;
import com.welbezo.common.util.JavaUtil;
import com.welbezo.common.util.hash.UniversalHasher;
import com.welbezo.common.util.string.SimpleStringConverter;

import gnu.trove.set.TLongSet;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SilverNamerCreator {

  private static final Logger logger = LoggerFactory.getLogger(SilverNamerCreator.class);

  /**
   * symbolHashesToSkip may be null or empty, and then every entry is kept.
   */
  public static Map<String, String> coat(Iterable<String> originalClassNames, Iterable<String> originalMethodNames, Iterable<String> originalFieldNames,
      TLongSet symbolHashesToSkip, SimpleStringConverter converter) {
    int failureCount = 0;

    final Map<String, String> stringMap = Maps.newHashMap();

    for (String originalClassName : originalClassNames) {
      try {
        final String uniClassName = converter.convertClassName(originalClassName);

        putTypeName(stringMap, uniClassName, originalClassName);
      } catch (Exception e) {
        failureCount++;
      }
    }

    for (String originalMethodName : originalMethodNames) {
      try {
        final String uniMethodName = converter.convertMethodName(originalMethodName);
        // The hash is taken from the original method name, not from the converted one.
        final long uniMethodHash = converter.hashValue(originalMethodName);

        putMemberName(stringMap, uniMethodName, originalMethodName);
        putMethodHash(stringMap, uniMethodHash, originalMethodName);
      } catch (Exception e) {
        failureCount++;
      }
    }

    for (String originalFieldName : originalFieldNames) {
      try {
        final String uniFieldName = converter.convertFieldName(originalFieldName);

        putMemberName(stringMap, uniFieldName, originalFieldName);
      } catch (Exception e) {
        failureCount++;
      }
    }

    if (failureCount > 0) {
      logger.error("Failed to process {} symbols for symbol table (nickel namer).", failureCount);
    }

    // Removal runs before the empty check, so a map that removal empties also gives null.
    removeRedundantSymbols(stringMap, symbolHashesToSkip);

    if (stringMap.isEmpty()) {
      return null;
    }

    return stringMap;
  }

  private static void removeRedundantSymbols(Map<String, String> stringMap, TLongSet symbolHashesToSkip) {
    if (symbolHashesToSkip == null || symbolHashesToSkip.isEmpty()) {
      return;
    }

    final List<String> redundantKeys = Lists.newArrayList();

    for (Map.Entry<String, String> entry : stringMap.entrySet()) {
      final String sanitizedSymbol = entry.getKey();
      // Keys are hashed with UniversalHasher, not with the converter, so the skip set must hold
      // hashes made the same way.
      final long symbolHash = UniversalHasher.hash(sanitizedSymbol);

      if (symbolHashesToSkip.contains(symbolHash)) {
        redundantKeys.add(sanitizedSymbol);
      }
    }

    final int sizeBeforeRemoval = stringMap.size();

    // Keys are gathered first and removed after the loop, because removing through the map while
    // iterating its entrySet would throw ConcurrentModificationException. removeAll returns true
    // only if something was removed, so the log line appears only then.
    if (stringMap.keySet().removeAll(redundantKeys)) {
      final int sizeAfterRemoval = stringMap.size();
      logger.info("Removed {} redundant symbols from cache (cache size: {} -> {}).", redundantKeys.size(), sizeBeforeRemoval, sizeAfterRemoval);
    }
  }

  private static void putTypeName(Map<String, String> stringMap, String uniTypeName, String originalTypeName) {
    if (originalTypeName == null) {
      throw new IllegalArgumentException("PTN/OTN must not be null");
    }

    stringMap.put(uniTypeName, originalTypeName);  // Always add.

    // When two types share a simple name, only the pair from the type processed last stays under
    // that simple key.
    final String uniSimpleTypeName = JavaUtil.toSimpleClassName(uniTypeName);
    final String originalSimpleTypeName = JavaUtil.toSimpleClassName(originalTypeName);

    // Also map the simple names; this may overwrite an existing entry.
    stringMap.put(uniSimpleTypeName, originalSimpleTypeName);  // Always add.
  }

  private static void putMemberName(Map<String, String> stringMap, String uniMemberName, String originalMemberName) {
    if (originalMemberName == null) {
      throw new IllegalArgumentException("PMN/OMN must not be null");
    }

    stringMap.put(uniMemberName, originalMemberName);  // Always add.
  }

  private static void putMethodHash(Map<String, String> stringMap, long uniMethodHash, String originalMethodName) {
    if (originalMethodName == null) {
      throw new IllegalArgumentException("PMH/OMN must not be null");
    }

    // The method's hash is stored as its SanitizerUtil.toLiveFrame string form, so it lives in the
    // same string-keyed map as the names.
    stringMap.put(SanitizerUtil.toLiveFrame(uniMethodHash), originalMethodName);  // Always add.
  }
}
