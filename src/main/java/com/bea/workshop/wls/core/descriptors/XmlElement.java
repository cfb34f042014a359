/*
 * Holds the xml settings of weblogic-application.xml: an optional parser factory naming SAX, DOM
 * builder and transformer factory classes, and a list of entity mappings. Each EntityMapping ties
 * an entity name, public and system identifiers and an entity URI to a caching rule and a timeout.
 * Everything is plain state with no validation, and nothing links the mappings to the parser
 * factory.
 */
package com.bea.workshop.wls.core.descriptors;

import java.util.Collections;
import java.util.List;

/**
 * Java bean representing the &lt;xml&gt; element in the weblogic-application.xml
 */
public class XmlElement
{
   /**
    * Null until setParserFactory is called, meaning no parser factory was given.
    */
   private ParserFactory parserFactory;

   /**
    * Starts as the shared immutable empty list; replace it through setEntityMapping, since the
    * returned default list rejects additions.
    */
   private List<EntityMapping> entityMappings = Collections.emptyList();

   public List<EntityMapping> getEntityMappings()
   {
      return entityMappings;
   }

   public void setEntityMapping(List<EntityMapping> entityMappings)
   {
      this.entityMappings = entityMappings;
   }

   public ParserFactory getParserFactory()
   {
      return parserFactory;
   }

   public void setParserFactory(ParserFactory parserFactory)
   {
      this.parserFactory = parserFactory;
   }

   public static class EntityMapping
   {
      /**
       * Same sentinel value as in EjbElement.EntityCache, used here only for the timeout.
       */
      public static final int VALUE_NOT_SET = -1;

      public enum WhenToCache
      {
         CACHE_ON_REFERENCE, CACHE_AT_INITIALIZATION, CACHE_NEVER
      };

      private String name;

      private String publicId;

      private String systemId;

      private String entityUri;

      /**
       * New mappings cache on reference unless setWhenToCache picks initialization or never.
       */
      private WhenToCache whenToCache = WhenToCache.CACHE_ON_REFERENCE;

      /**
       * Starts at VALUE_NOT_SET, so a new mapping has no timeout set; the setter accepts any int.
       */
      private int cacheTimeoutInterval = VALUE_NOT_SET;

      public int getCacheTimeoutInterval()
      {
         return cacheTimeoutInterval;
      }

      /**
       * Setting -1 explicitly is indistinguishable from never having set a timeout.
       */
      public void setCacheTimeoutInterval(int cacheTimeoutInterval)
      {
         this.cacheTimeoutInterval = cacheTimeoutInterval;
      }

      public String getEntityUri()
      {
         return entityUri;
      }

      public void setEntityUri(String entityUri)
      {
         this.entityUri = entityUri;
      }

      public String getName()
      {
         return name;
      }

      public void setName(String name)
      {
         this.name = name;
      }

      public String getPublicId()
      {
         return publicId;
      }

      public void setPublicId(String publicId)
      {
         this.publicId = publicId;
      }

      public String getSystemId()
      {
         return systemId;
      }

      public void setSystemId(String systemId)
      {
         this.systemId = systemId;
      }

      public WhenToCache getWhenToCache()
      {
         return whenToCache;
      }

      public void setWhenToCache(WhenToCache whenToCache)
      {
         this.whenToCache = whenToCache;
      }
   };

   public static class ParserFactory
   {
      /**
       * Each of the three factory fields holds a class name as a string, null when not given, and
       * is never loaded here.
       */
      private String saxParserFactory;

      private String docBuilderFactory;

      private String transformerFactory;

      public String getDocBuilderFactory()
      {
         return docBuilderFactory;
      }

      public void setDocBuilderFactory(String docBuilderFactory)
      {
         this.docBuilderFactory = docBuilderFactory;
      }

      public String getSaxParserFactory()
      {
         return saxParserFactory;
      }

      public void setSaxParserFactory(String saxParserFactory)
      {
         this.saxParserFactory = saxParserFactory;
      }

      public String getTransformerFactory()
      {
         return transformerFactory;
      }

      public void setTransformerFactory(String transformerFactory)
      {
         this.transformerFactory = transformerFactory;
      }
   };
}
