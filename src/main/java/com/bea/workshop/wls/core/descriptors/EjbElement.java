/*
 * Holds the ejb settings for weblogic-application.xml: a flag for starting message-driven beans,
 * on by default, and a list of named entity caches. Each EntityCache carries sizing limits and a
 * caching strategy, and its byte and megabyte size limits are kept so that setting one clears the
 * other.
 */
package com.bea.workshop.wls.core.descriptors;

import java.util.Collections;
import java.util.List;

/**
 * Java bean representing the &lt;ejb&gt; element in the weblogic-application.xml
 */
public class EjbElement
{
   /**
    * Starts as the shared immutable empty list, so replace it through setEntityCache rather than
    * adding to the returned list.
    */
   private List<EntityCache> entityCaches = Collections.emptyList();

   private boolean startMdbs = true;

   public List<EntityCache> getEntityCache()
   {
      return entityCaches;
   }

   public void setEntityCache(List<EntityCache> entityCaches)
   {
      this.entityCaches = entityCaches;
   }

   public boolean isStartMdbs()
   {
      return startMdbs;
   }

   public void setStartMdbs(boolean startMdbs)
   {
      this.startMdbs = startMdbs;
   }

   public static class EntityCache
   {
      /**
       * Marks a size limit that has not been given; both cache-size fields start at it.
       */
      public static final int VALUE_NOT_SET = -1;
      public static final int DEFAULT_MAX_BEANS = 1000;

      public enum CachingStrategy
      {
         EXCLUSIVE, MULTI_VERSION
      };

      private String name;

      private int maxBeansInCache = DEFAULT_MAX_BEANS;

      private int maxCacheSizeBytes = VALUE_NOT_SET;

      private int maxCacheSizeMegaBytes = VALUE_NOT_SET;

      /**
       * Not initialised, so it starts at zero, unlike the other limits.
       */
      private int maxQueries;

      private CachingStrategy strategy = CachingStrategy.MULTI_VERSION;

      public EntityCache()
      {}

      public EntityCache(String cacheName)
      {
         this.name = cacheName;
      }

      public int getMaxBeansInCache()
      {
         return maxBeansInCache;
      }

      public void setMaxBeansInCache(int maxBeansInCache)
      {
         this.maxBeansInCache = maxBeansInCache;
      }

      public int getMaxQueries()
      {
         return maxQueries;
      }

      public void setMaxQueries(int maxQueries)
      {
         this.maxQueries = maxQueries;
      }

      public String getName()
      {
         return name;
      }

      public void setName(String name)
      {
         this.name = name;
      }

      public CachingStrategy getStrategy()
      {
         return strategy;
      }

      public void setStrategy(CachingStrategy strategy)
      {
         this.strategy = strategy;
      }

      public int getMaxCacheSizeBytes()
      {
         return maxCacheSizeBytes;
      }

      public void setMaxCacheSizeBytes(int maxCacheSizeBytes)
      {
         this.maxCacheSizeBytes = maxCacheSizeBytes;
         // the byte and megabyte sizes are mutually exclusive
         this.maxCacheSizeMegaBytes = VALUE_NOT_SET;
      }

      public int getMaxCacheSizeMegaBytes()
      {
         return maxCacheSizeMegaBytes;
      }

      public void setMaxCacheSizeMegaBytes(int maxCacheSizeMegaBytes)
      {
         this.maxCacheSizeMegaBytes = maxCacheSizeMegaBytes;
         // Mirrors setMaxCacheSizeBytes: after setMaxCacheSizeBytes(4096) then
         // setMaxCacheSizeMegaBytes(8), getMaxCacheSizeBytes returns -1 and
         // getMaxCacheSizeMegaBytes returns 8.
         this.maxCacheSizeBytes = VALUE_NOT_SET;
      }
   };
}
