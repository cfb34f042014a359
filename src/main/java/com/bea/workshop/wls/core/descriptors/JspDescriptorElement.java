/*
 * Holds the jsp-descriptor settings of weblogic.xml as plain fields with getters and setters and
 * no validation. Every boolean field and the page-check interval start from a public DEFAULT_
 * constant, so a new instance already reflects the defaults, while the string fields (package
 * prefix, super class, working directory, encoding, default file name) start as null, meaning not
 * given.
 */
package com.bea.workshop.wls.core.descriptors;

/**
 * Java bean representing a &lt;jsp-descriptor&gt; element in a weblogic.xml
 */
public class JspDescriptorElement
{
   /**
    * Initial page-check interval in seconds; the setter accepts any int, including zero or
    * negative values.
    */
   public static final int DEFAULT_PAGE_CHECK_SECONDS = 1;

   public static final boolean DEFAULT_KEEP_GENERATED = false;

   public static final boolean DEFAULT_PRECOMPILE = false;

   public static final boolean DEFAULT_PRECOMPILE_CONTINUE = false;

   /**
    * Verbose, backward compatible, print nulls and exact mapping default to true; the remaining
    * boolean defaults are false.
    */
   public static final boolean DEFAULT_VERBOSE = true;

   public static final boolean DEFAULT_BACKWARD_COMPATIBLE = true;

   public static final boolean DEFAULT_PRINT_NULLS = true;

   public static final boolean DEFAULT_EXACT_MAPPING = true;

   public static final boolean DEFAULT_RT_EXP_VALUE = false;

   public static final boolean DEFAULT_DEBUG = false;

   /**
    * Field initialisers copy the DEFAULT_ constants, so changing a constant changes what new
    * instances start with; the setters never compare against them.
    */
   private boolean keepGenerated = DEFAULT_KEEP_GENERATED;

   /**
    * Null until set, as are the other String fields; getters return null rather than an empty
    * string.
    */
   private String packagePrefix;

   private String superClass;

   private int pageCheckSeconds = DEFAULT_PAGE_CHECK_SECONDS;

   private boolean precompile = DEFAULT_PRECOMPILE;

   private boolean precompileContinue = DEFAULT_PRECOMPILE_CONTINUE;

   private boolean verbose = DEFAULT_VERBOSE;

   private String workingDir;

   private boolean backwardCompatible = DEFAULT_BACKWARD_COMPATIBLE;

   private boolean printNulls = DEFAULT_PRINT_NULLS;

   private String encoding;

   private boolean exactMapping = DEFAULT_EXACT_MAPPING;

   private String defaultFileName;

   private boolean rtexprvalueJspParamName = DEFAULT_RT_EXP_VALUE;

   private boolean debug = DEFAULT_DEBUG;

   /**
    * Returns the stored value; it stays true until setBackwardCompatible(false) is called.
    */
   public boolean isBackwardCompatible()
   {
      return this.backwardCompatible;
   }

   public void setBackwardCompatible(boolean backwardCompatible)
   {
      this.backwardCompatible = backwardCompatible;
   }

   public boolean isDebug()
   {
      return debug;
   }

   public void setDebug(boolean debug)
   {
      this.debug = debug;
   }

   public String getDefaultFileName()
   {
      return defaultFileName;
   }

   public void setDefaultFileName(String defaultFileName)
   {
      this.defaultFileName = defaultFileName;
   }

   public String getEncoding()
   {
      return encoding;
   }

   public void setEncoding(String encoding)
   {
      this.encoding = encoding;
   }

   public boolean isExactMapping()
   {
      return exactMapping;
   }

   public void setExactMapping(boolean exactMapping)
   {
      this.exactMapping = exactMapping;
   }

   public boolean isKeepGenerated()
   {
      return keepGenerated;
   }

   public void setKeepGenerated(boolean keepGenerated)
   {
      this.keepGenerated = keepGenerated;
   }

   public String getPackagePrefix()
   {
      return packagePrefix;
   }

   public void setPackagePrefix(String packagePrefix)
   {
      this.packagePrefix = packagePrefix;
   }

   public int getPageCheckSeconds()
   {
      return pageCheckSeconds;
   }

   /**
    * Stored as given with no range check; for example setPageCheckSeconds(0) makes
    * getPageCheckSeconds return 0.
    */
   public void setPageCheckSeconds(int pageCheckSeconds)
   {
      this.pageCheckSeconds = pageCheckSeconds;
   }

   public boolean isPrecompile()
   {
      return precompile;
   }

   /**
    * Independent of precompileContinue; setting one flag never changes the other.
    */
   public void setPrecompile(boolean precompile)
   {
      this.precompile = precompile;
   }

   public boolean isPrecompileContinue()
   {
      return precompileContinue;
   }

   public void setPrecompileContinue(boolean precompileContinue)
   {
      this.precompileContinue = precompileContinue;
   }

   public boolean isPrintNulls()
   {
      return printNulls;
   }

   public void setPrintNulls(boolean printNulls)
   {
      this.printNulls = printNulls;
   }

   public boolean isRtexprvalueJspParamName()
   {
      return rtexprvalueJspParamName;
   }

   public void setRtexprvalueJspParamName(boolean rtexprvalueJspParamName)
   {
      this.rtexprvalueJspParamName = rtexprvalueJspParamName;
   }

   public String getSuperClass()
   {
      return superClass;
   }

   public void setSuperClass(String superClass)
   {
      this.superClass = superClass;
   }

   public boolean isVerbose()
   {
      return verbose;
   }

   public void setVerbose(boolean verbose)
   {
      this.verbose = verbose;
   }

   public String getWorkingDir()
   {
      return workingDir;
   }

   /**
    * Stores the path string as given; nothing checks that the directory exists.
    */
   public void setWorkingDir(String workingDir)
   {
      this.workingDir = workingDir;
   }
}
