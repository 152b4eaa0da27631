/*
 * Plain record that loadCache fills field by field for one method, keyed by cacheKey.
 */
package com.welbezo.bugtale.agent.instrument2;

public final class LocalsCacheEntry {
   public String cacheKey = "";
   public int maxLocals = 0;
   public int optimizationLevel = 0;
   public int[] localsIndices = null;
   public String[] localsTypes = null;

   LocalsCacheEntry() {
   }
}
