/*
 * Declares the engine's configuration properties as typed description constants and builds a
 * name-keyed registry of them. Each constant is an anonymous subclass of an integer, long,
 * boolean, string, enum or mask description. It is built from a property name, plus an access type
 * for the first group, and overrides getInfo for its help text and, where given, getDefaultValue.
 * After every constant is assigned, a static block gathers this class's static description fields
 * by reflection into a private map. getAllDescriptions and getDescription read that map, and it is
 * written only in that block.
 */
package rallemex.iccube.configuration.component.properties;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.common.utils.CdClassUtils;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderJavaViewCompilationMode;
import rallemex.iccube.cluster.shared.schema.S_NonEmptyBehaviorSetupMode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.entity.properties.cell.OlapFormatStringSyntax;
import rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheMode;
import rallemex.iccube.olap.eval.execinstr.gf.context.calccache.GFCalcTupleCacheMode;
import rallemex.iccube.olap.facts.column.aggregator.OlapAggregationSumAlgo;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Declared abstract and holding only static members, so callers use the constants and the two
 * static lookups rather than an instance of this class.
 */
public abstract class OlapPropertyDescriptions {
  /**
   * Every constant from here down to maxBufferSizeForCachingIterator passes
   * OlapPropertyAccessType.READ, and every one after it uses the constructor that takes only the
   * name. This one overrides no getDefaultValue, so its default is whatever
   * OlapIntegerPropertyDescription itself returns.
   */
  public static final OlapIntegerPropertyDescription olapEngineSimultaneousRequestCount = new OlapIntegerPropertyDescription("olapEngineSimultaneousRequestCount", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of simultaneous requests within the MDX engine.";}/*@formatter:on*/
  };

  /**
   * This constant and the four thread/queue constants below are marked deprecated only in their
   * info text. They are still registered by the static block and still return their defaults (8,
   * -1, 256, -1 and 256), so a configuration that sets them is still accepted.
   */
  public static final OlapIntegerPropertyDescription activeMdxRequestCount = new OlapIntegerPropertyDescription("activeMdxRequestCount", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "( deprecated : see mdxEvalConfiguration ) Maximum number of active MDX requests.";}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 8;}/*@formatter:on*/
  };
  /**
   * By the convention in the info text, the default of -1 means one thread per core, while 0 means
   * the evaluation runs without a thread pool.
   */
  public static final OlapIntegerPropertyDescription singleMdxEvalThreadCount = new OlapIntegerPropertyDescription("singleMdxEvalThreadCount", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "( deprecated : see mdxEvalConfiguration ) Maximum number of threads for (single) MDX request evaluation (-1 means number of cores, 0 means sequential processing).";}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return -1;}/*@formatter:on*/
  };
  /**
   * Bounds the backlog for the pool sized by singleMdxEvalThreadCount; the default allows 256
   * waiting tasks.
   */
  public static final OlapIntegerPropertyDescription singleMdxEvalQueueSize = new OlapIntegerPropertyDescription("singleMdxEvalQueueSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "( deprecated : see mdxEvalConfiguration ) Maximum number of queued tasks for (single) MDX request evaluation.";}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 256;}/*@formatter:on*/
  };

  public static final OlapIntegerPropertyDescription singleMdxExtraEvalThreadCount = new OlapIntegerPropertyDescription("singleMdxExtraEvalThreadCount", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "( deprecated : see mdxEvalConfiguration ) Maximum number of threads for (single) MDX extra. request evaluation (-1 means number of cores, 0 means sequential processing).";}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return -1;}/*@formatter:on*/
  };
  public static final OlapIntegerPropertyDescription singleMdxExtraEvalQueueSize = new OlapIntegerPropertyDescription("singleMdxExtraEvalQueueSize",OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "( deprecated : see mdxEvalConfiguration ) Maximum number of queued tasks for (single) MDX extra. request evaluation.";}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 256;}/*@formatter:on*/
  };

  /**
   * The LOAD settings from here through loadProcessingQueueSize, except loadProcessingFactsMode,
   * override no getDefaultValue, so their defaults come from the base integer description, not
   * from this class.
   */
  public static final OlapIntegerPropertyDescription activeLoadCount = new OlapIntegerPropertyDescription("activeLoadCount", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of active LOAD requests.";}/*@formatter:on*/
  };
  public static final OlapIntegerPropertyDescription loadReadingThreadCount = new OlapIntegerPropertyDescription("loadReadingThreadCount", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of threads for LOAD (reading part) request evaluation (-1 means number of cores, 0 means sequential processing).";}/*@formatter:on*/
  };
  public static final OlapIntegerPropertyDescription loadReadingQueueSize = new OlapIntegerPropertyDescription("loadReadingQueueSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of queued tasks for LOAD (reading) request processing.";}/*@formatter:on*/
  };
  /**
   * A count of rows handed to each reading task, not a byte size; it pairs with
   * loadReadingThreadCount and loadReadingQueueSize above.
   */
  public static final OlapIntegerPropertyDescription loadReadingRowBatch = new OlapIntegerPropertyDescription("loadReadingRowBatch", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "Number of rows processed by each LOAD request READING task.";}/*@formatter:on*/
  };
  public static final OlapIntegerPropertyDescription loadProcessingThreadCount = new OlapIntegerPropertyDescription("loadProcessingThreadCount", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of threads for LOAD (processing part) request evaluation (-1 means number of cores, 0 means sequential processing).";}/*@formatter:on*/
  };
  public static final OlapIntegerPropertyDescription loadProcessingQueueSize = new OlapIntegerPropertyDescription("loadProcessingQueueSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of queued tasks for LOAD (processing) request processing.";}/*@formatter:on*/
  };
  /**
   * An enum description gets its enum class at construction, so a configured value has to name one
   * of the OlapProcessingFactsMode constants; FULL applies when nothing else is chosen.
   */
  public static final OlapEnumPropertyDescription<OlapProcessingFactsMode> loadProcessingFactsMode = new OlapEnumPropertyDescription<OlapProcessingFactsMode>("loadProcessingFactsMode", OlapProcessingFactsMode.class, OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public OlapProcessingFactsMode getDefaultValue() {return OlapProcessingFactsMode.FULL;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Configuration that controls how the facts are built.";}/*@formatter:on*/
  };
  /**
   * The default of -1 uses one thread per core for the meta-index pass that runs once a schema
   * LOAD has finished, per the -1/0 convention in the info text.
   */
  public static final OlapIntegerPropertyDescription factsMetaIndexThreadCount = new OlapIntegerPropertyDescription("factsMetaIndexThreadCount", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Integer getDefaultValue() {return -1;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of threads used when creating the facts index meta-information at the end of a schema LOAD processing (-1 means number of cores, 0 means sequential processing).";}/*@formatter:on*/
  };
  /**
   * Caps the member-resolution LRU cache at 2048 entries while facts are processed.
   */
  public static final OlapIntegerPropertyDescription factsResolveMemberLruCacheSize = new OlapIntegerPropertyDescription("factsResolveMemberLruCacheSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 2048;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Size of the LRU cache used to resolve members while processing the facts.";}/*@formatter:on*/
  };
  public static final OlapIntegerPropertyDescription dimMemBufferSize = new OlapIntegerPropertyDescription("dimMemBufferSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 15;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Buffer size (byte) of in-memory dimension.";}/*@formatter:on*/
  };
  public static final OlapIntegerPropertyDescription factMemBufferSize = new OlapIntegerPropertyDescription("factMemBufferSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 15;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Buffer size (byte) of in-memory facts.";}/*@formatter:on*/
  };
  /**
   * factFileSize and factFileBufferSize override no default, unlike the in-memory buffer sizes
   * just above, which both return 15.
   */
  public static final OlapIntegerPropertyDescription factFileSize = new OlapIntegerPropertyDescription("factFileSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum size (byte) of fact files.";}/*@formatter:on*/
  };
  public static final OlapIntegerPropertyDescription factFileBufferSize = new OlapIntegerPropertyDescription("factFileBufferSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "Buffer size (byte) of fact files.";}/*@formatter:on*/
  };
  /**
   * The value is an exponent, not a count. The default 28 stands for 2^28 = 268,435,456 32-bit
   * integers, which is 1,073,741,824 bytes at four bytes each.
   */
  public static final OlapIntegerPropertyDescription indexFileSize = new OlapIntegerPropertyDescription("indexFileSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 28;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Index file size in 32 bits integer count ( 2 ^ N ).";}/*@formatter:on*/
  };
  /**
   * Also an exponent: 18 gives 2^18 = 262,144 integers, or 1,048,576 bytes.
   */
  public static final OlapIntegerPropertyDescription indexFileBufferSize = new OlapIntegerPropertyDescription("indexFileBufferSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 18;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Index file buffer size in 32 bits integer count ( 2 ^ N ).";}/*@formatter:on*/
  };
  /**
   * Also an exponent: 8 gives 2^8 = 256 integers, or 1,024 bytes.
   */
  public static final OlapIntegerPropertyDescription indexBufferSize = new OlapIntegerPropertyDescription("indexBufferSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 8;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Index buffer size in 32 bits integer count ( 2 ^ N ).";}/*@formatter:on*/
  };
  /**
   * Typed as a long description, so values above Integer.MAX_VALUE (2,147,483,647) fit. The
   * default -1 is the unlimited marker named in the info text.
   */
  public static final OlapLongPropertyDescription factsIndexFileSize = new OlapLongPropertyDescription("factsIndexFileSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Long getDefaultValue() {return -1L;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Index file size (-1: unlimited size).";}/*@formatter:on*/
  };
  /**
   * Unlike the index* sizes above, the facts* buffer sizes are plain values, not exponents.
   * 1,048,576 here is already 2^20, so writing 20 would give a 20-unit buffer.
   */
  public static final OlapIntegerPropertyDescription factsIndexFileBufferSize = new OlapIntegerPropertyDescription("factsIndexFileBufferSize",OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 1048576;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Index file buffer size.";}/*@formatter:on*/
  };
  /**
   * A plain value of 1,024, not an exponent.
   */
  public static final OlapIntegerPropertyDescription factsIndexBufferSize = new OlapIntegerPropertyDescription("factsIndexBufferSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 1024;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Index buffer size.";}/*@formatter:on*/
  };
  /**
   * Same long type and -1 unlimited marker as factsIndexFileSize.
   */
  public static final OlapLongPropertyDescription factsColumnFileSize = new OlapLongPropertyDescription("factsColumnFileSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Long getDefaultValue() {return -1L;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Facts file size (-1: unlimited size).";}/*@formatter:on*/
  };
  public static final OlapIntegerPropertyDescription factsColumnFileBufferSize = new OlapIntegerPropertyDescription("factsColumnFileBufferSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 1048576;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Facts file buffer size.";}/*@formatter:on*/
  };
  /**
   * A plain value of 32,768, which is 2^15.
   */
  public static final OlapIntegerPropertyDescription factsColumnBufferSize = new OlapIntegerPropertyDescription("factsColumnBufferSize", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 32768;}/*@formatter:on*/
    /*@formatter:off*/@Override public String getInfo() {return "Facts buffer size.";}/*@formatter:on*/
  };
  /**
   * The three cleaner settings override no default. Per their info text they only matter on one
   * operating system, and nothing in this class checks the platform.
   */
  public static final OlapBooleanPropertyDescription cleanerActive = new OlapBooleanPropertyDescription("cleanerActive", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "(Windows only) facts file cleaner running in the background.";}/*@formatter:on*/
  };
  public static final OlapIntegerPropertyDescription cleanerDelay = new OlapIntegerPropertyDescription("cleanerDelay", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "(Windows only) determines the delay in seconds between each run.";}/*@formatter:on*/
  };
  /**
   * -1 removes the per-run cap, so every file that is eligible for deletion is tried.
   */
  public static final OlapIntegerPropertyDescription cleanerFileCount = new OlapIntegerPropertyDescription("cleanerFileCount", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "(Windows only) determines the maximum number of files being deleted during each run (-1 means no limit - all files available for deletion are tried).";}/*@formatter:on*/
  };
  /**
   * The last constant built with READ access; it also keeps the base default.
   */
  public static final OlapIntegerPropertyDescription maxBufferSizeForCachingIterator = new OlapIntegerPropertyDescription("maxBufferSizeForCachingIterator", OlapPropertyAccessType.READ) {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of tuples being cached in MDX set iterators.";}/*@formatter:on*/
  };
  /**
   * From here on the constructors take only the name. This boolean keeps the base default, so its
   * strict SOLVE_ORDER error depends on that default or on configuration.
   */
  public static final OlapBooleanPropertyDescription duplicatedSolveOrderError = new OlapBooleanPropertyDescription("duplicatedSolveOrderError") {
    /*@formatter:off*/@Override public String getInfo() {return "When set to true, an error is generated when attempting to use calculated members with ambiguous SOLVE_ORDER definition.";}/*@formatter:on*/
  };
  /**
   * This and excelFixFilterHelperSet carry the same info text, so only their names tell them apart
   * in getAllDescriptions output.
   */
  public static final OlapBooleanPropertyDescription excelFixDotMembers = new OlapBooleanPropertyDescription("excelFixDotMembers") {
    /*@formatter:off*/@Override public String getInfo() {return "When set to true, MDX queries are possibly modified on the fly to fixed wrong Excel pivot table queries.";}/*@formatter:on*/
  };
  public static final OlapBooleanPropertyDescription excelFixFilterHelperSet = new OlapBooleanPropertyDescription("excelFixFilterHelperSet") {
    /*@formatter:off*/@Override public String getInfo() {return "When set to true, MDX queries are possibly modified on the fly to fixed wrong Excel pivot table queries.";}/*@formatter:on*/
  };
  /**
   * Controls how a cell value's declared XML schema type is reported; it does not change the value
   * itself.
   */
  public static final OlapBooleanPropertyDescription excelFixXsdLong = new OlapBooleanPropertyDescription("excelFixXsdLong") {
    /*@formatter:off*/@Override public String getInfo() {return "When set to true, cell value types are possibly considered as xsd:int instead of their native xsd:long type.";}/*@formatter:on*/
  };

  /**
   * When false, a reference to an unknown entity evaluates to NULL instead of raising an error.
   */
  public static final OlapBooleanPropertyDescription mdxEvalUnknownMemberError = new OlapBooleanPropertyDescription("mdxEvalUnknownMemberError") {
    /*@formatter:off*/@Override public String getInfo() {return "When set to true, usage of unknown MDX entities is generating an error; otherwise a NULL value is used instead.";}/*@formatter:on*/
  };
  /**
   * Exceeding this limit produces an error rather than a cut-off string, per the info text.
   */
  public static final OlapIntegerPropertyDescription toStrMaxSize = new OlapIntegerPropertyDescription("toStrMaxSize") {
    /*@formatter:off*/@Override public String getInfo() {return "The maximum length of a string generated by the MDX .StrToXyz() function; generate an error when the size is exceeded.";}/*@formatter:on*/
  };
  /**
   * Depth guard for nested calculated-member evaluation; functionMaxEvaluationFrameStackSize below
   * is the matching guard for WITH FUNCTION calls.
   */
  public static final OlapIntegerPropertyDescription calcMemberMaxEvaluationFrameStackSize = new OlapIntegerPropertyDescription("calcMemberMaxEvaluationFrameStackSize") {
    /*@formatter:off*/@Override public String getInfo() {return "The maximum number of calculated member nested calls (i.e., calc-member of calc-member of ...); allows for preventing infinite loop.";}/*@formatter:on*/
  };
  public static final OlapBooleanPropertyDescription calcMemberDefinedUniqueName = new OlapBooleanPropertyDescription("calcMemberDefinedUniqueName") {
    /*@formatter:off*/@Override public String getInfo() {return "When true, the unique name of the calc. measure/member is the full name used for its declaration (i.e., not internally generated).";}/*@formatter:on*/
  };
  public static final OlapIntegerPropertyDescription functionMaxEvaluationFrameStackSize = new OlapIntegerPropertyDescription("functionMaxEvaluationFrameStackSize") {
    /*@formatter:off*/@Override public String getInfo() {return "The maximum number of function (i.e., WITH FUNCTION) nested calls (i.e., f() calling g() calling h() calling ...); allows for preventing infinite loop.";}/*@formatter:on*/
  };

  /**
   * The only constant here that overrides parsing, so an unsupported locale value degrades to the
   * neutral language instead of failing configuration.
   */
  public static final OlapEnumPropertyDescription<CdLanguageIdentifier> localeIdentifier = new OlapEnumPropertyDescription<CdLanguageIdentifier>("localeIdentifier", CdLanguageIdentifier.class) {
    /*@formatter:off*/@Override public String getInfo() {return "Language/country identifier.";}/*@formatter:on*/
    // Returns the normally parsed property when the base enum parsing succeeds. When the base
    // throws OlapConfigurationException, for example for a value such as "abc", it logs a warning
    // that includes the value and the location. It then returns a property with
    // CdLanguageIdentifier.Neutral, so this override never passes that exception on.
    @Override
    public OlapProperty<CdLanguageIdentifier> asPropertyFromString(String location, String value) throws OlapConfigurationException {
      try {
        // Only OlapConfigurationException is caught, so any other exception from the base parsing
        // still propagates.
        return super.asPropertyFromString(location, value);
      } catch (OlapConfigurationException ex) {
        // unsupported values fall back to the neutral language
        OlapLoggers.GENERAL.warn("Unsupported LocaleIdentifier [value:" + value + "] [error-location:" + location + "]");
        // The fallback property is tied to this same description. location is used only in the
        // warning text, not in the returned property.
        return new OlapProperty<>(this, CdLanguageIdentifier.Neutral);
      }
    }
  };
  /**
   * Keeps the base enum default; the allowed values come from OlapVisualMode.
   */
  public static final OlapEnumPropertyDescription<OlapVisualMode> visualMode = new OlapEnumPropertyDescription<OlapVisualMode>("visualMode", OlapVisualMode.class) {
    /*@formatter:off*/@Override public String getInfo() {return "Whether or not the axes are evaluated as if VisualTotals was used. Possible values are : VISUAL_TOTAL, NON_VISUAL_TOTAL.";}/*@formatter:on*/
  };
  public static final OlapBooleanPropertyDescription visualTotalsIntermediateMembers = new OlapBooleanPropertyDescription("visualTotalsIntermediateMembers") {
    /*@formatter:off*/@Override public String getInfo() {return "This flag allows for controlling how not set intermediate members are handled in VisualTotals function.";}/*@formatter:on*/
  };


  /**
   * The default MEMORY turns the result cache on; OFF is the value the info text gives for
   * disabling it.
   */
  public static final OlapEnumPropertyDescription<OlapResultCacheMode> resultCacheMode = new OlapEnumPropertyDescription<OlapResultCacheMode>("resultCacheMode", OlapResultCacheMode.class) {
    /*@formatter:off*/@Override public String getInfo() {return "This flag activates the MDX request result cache and its mode (OFF, MEMORY, FILE).";}/*@formatter:on*/
    /*@formatter:off*/@Override public OlapResultCacheMode getDefaultValue() {return OlapResultCacheMode.MEMORY;}/*@formatter:on*/
  };
  /**
   * Measured in megabytes per the info text, so the default 16 means 16 MB.
   */
  public static final OlapIntegerPropertyDescription resultCacheSize = new OlapIntegerPropertyDescription("resultCacheSize") {
    /*@formatter:off*/@Override public String getInfo() {return "MDX request result cache size (MB).";}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 16;}/*@formatter:on*/
  };
  /**
   * The default is a fully qualified class name held as a plain string. Nothing in this class
   * loads or checks it, so a misspelled name is not caught here.
   */
  public static final OlapStringPropertyDescription resultCachePolicy = new OlapStringPropertyDescription("resultCachePolicy") {
    /*@formatter:off*/@Override public String getInfo() {return "Determines when MDX requests can be cached.";}/*@formatter:on*/
    /*@formatter:off*/@Override public String getDefaultValue() {return "rallemex.iccube.olap.eval.cache.result.cache.OlapResultCacheBufferedPolicy";}/*@formatter:on*/
  };


  /**
   * No default override, so a DRILLTHROUGH without MAXROWS is limited by whatever default the base
   * integer description returns.
   */
  public static final OlapIntegerPropertyDescription drillthroughDefaultMaxRows = new OlapIntegerPropertyDescription("drillthroughDefaultMaxRows") {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of rows returned by a DRILLTHROUGH statement when its MAXROWS is not specified.";}/*@formatter:on*/
  };
  /**
   * Deprecated in favour of mdxEvalConfiguration. It still defaults to -1 and is still registered.
   */
  public static final OlapIntegerPropertyDescription selectCellMaxCount = new OlapIntegerPropertyDescription("selectCellMaxCount") {
    /*@formatter:off*/@Override public String getInfo() {return "( deprecated : see mdxEvalConfiguration ) Maximum number of cell returned by a SELECT statement.";}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return -1;}/*@formatter:on*/
  };

  /**
   * Keeps the base boolean default, so the CompactSet wrapping is on only if that default or the
   * configuration turns it on.
   */
  public static final OlapBooleanPropertyDescription compactSetInSubSelect = new OlapBooleanPropertyDescription("compactSetInSubSelect") {
    /*@formatter:off*/@Override public String getInfo() {return "When activated wraps each sub-select axis expression into a CompactSet function call.";}/*@formatter:on*/
  };
  /**
   * A blank final, assigned in the static block right after it. Static initializers run in textual
   * order, so it is set before the registry block at the end of the class reads it.
   */
  public static final OlapBooleanPropertyDescription dimensionalityCheck;
  static {
    // Defaults to true, so the same-hierarchy tuple check is active unless configured otherwise.
    dimensionalityCheck = new OlapBooleanPropertyDescription("dimensionalityCheck") {
      /*@formatter:off*/@Override public String getInfo() {return "When activated checks that axis and calculated members do not define a tuple with two members of the same hierarchy (as in SaaS).";}/*@formatter:on*/
      /*@formatter:off*/@Override public Boolean getDefaultValue() {return true;}/*@formatter:on*/
    };
  }
  /**
   * Same blank-final pattern as dimensionalityCheck, and also true by default.
   */
  public static final OlapBooleanPropertyDescription setDimensionalityCheck;
  static {
    setDimensionalityCheck = new OlapBooleanPropertyDescription("setDimensionalityCheck") {
      /*@formatter:off*/@Override public String getInfo() {return "Experimental.";}/*@formatter:on*/
      /*@formatter:off*/@Override public Boolean getDefaultValue() {return true;}/*@formatter:on*/
    };
  }

  /**
   * JAVA is the syntax assumed when the default applies and no other syntax is configured.
   */
  public static final OlapEnumPropertyDescription<OlapFormatStringSyntax> defaultFormatStringSyntax = new OlapEnumPropertyDescription<OlapFormatStringSyntax>("defaultFormatStringSyntax", OlapFormatStringSyntax.class) {
    /*@formatter:off*/@Override public String getInfo() {return "icCube supports both Excel and JAVA FORMAT_STRING syntax : this property defines the default syntax to use.";}/*@formatter:on*/
    /*@formatter:off*/@Override public OlapFormatStringSyntax getDefaultValue() {return OlapFormatStringSyntax.JAVA;}/*@formatter:on*/
  };


  /**
   * -1 means no limit on partitions per the info text.
   */
  public static final OlapIntegerPropertyDescription maxTablePartitionCount = new OlapIntegerPropertyDescription("maxTablePartitionCount") {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of table partitions (-1 means no limit); a few number of partitions is typically expected.";}/*@formatter:on*/
  };
  /**
   * Reaching this count raises an error instead of dropping rows, per the info text.
   */
  public static final OlapIntegerPropertyDescription maxUnresolvedRowsCount = new OlapIntegerPropertyDescription("maxUnresolvedRowsCount") {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of unresolved rows per facts table to keep in memory for processing during the next incremental load. If that maximum amount is reached an error is generated.";}/*@formatter:on*/
  };


  /**
   * This and the next two boolean switches all default to true, so these fast paths are on unless
   * configured off.
   */
  public static final OlapBooleanPropertyDescription mdxEvalFastNonEmptyAxis = new OlapBooleanPropertyDescription("mdxEvalFastNonEmptyAxis") {
    /*@formatter:off*/@Override public String getInfo() {return "Activate fast processing of NON EMPTY axes (defaulted to true).";}/*@formatter:on*/
    /*@formatter:off*/@Override public Boolean getDefaultValue() {return true;}/*@formatter:on*/
  };
  public static final OlapBooleanPropertyDescription mdxEvalMeasureVector = new OlapBooleanPropertyDescription("mdxEvalMeasureVector") {
    /*@formatter:off*/@Override public String getInfo() {return "Activate fast processing when several [Measures] are specified on an axis (defaulted to true).";}/*@formatter:on*/
    /*@formatter:off*/@Override public Boolean getDefaultValue() {return true;}/*@formatter:on*/
  };
  public static final OlapBooleanPropertyDescription mdxCrossjoinWithAttributes = new OlapBooleanPropertyDescription("mdxCrossjoinWithAttributes") {
    /*@formatter:off*/@Override public String getInfo() {return "Use attributes for fast crossjoin to improve performance";}/*@formatter:on*/
    /*@formatter:off*/@Override public Boolean getDefaultValue() {return true;}/*@formatter:on*/
  };
  /**
   * Default -1; the info text gives no meaning for -1 on this property.
   */
  public static final OlapIntegerPropertyDescription mdxEvalSetCalculatorMinSize = new OlapIntegerPropertyDescription("mdxEvalSetCalculatorMinSize") {
    /*@formatter:off*/@Override public String getInfo() {return "Minimum size of the set to activate fast set calculators in TopCount() like function.";}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return -1;}/*@formatter:on*/
  };
  /**
   * A mask description, so one value can combine several flags. getDefaultValue builds a new
   * OlapLambdaProcessingMode with SET_CALC and PARALLEL_AXIS on every call, so each caller gets
   * its own instance.
   */
  public static final OlapMaskPropertyDescription<OlapLambdaProcessingMode> mdxEvalLambdaProcessingMode = new OlapMaskPropertyDescription<OlapLambdaProcessingMode>("mdxEvalLambdaProcessingMode", OlapLambdaProcessingMode.class) {
    /*@formatter:off*/@Override public String getInfo() {return "Activate lambda processing options (defaulted to : SET_CALC | PARALLEL_AXIS).";}/*@formatter:on*/
    /*@formatter:off*/@Override public OlapLambdaProcessingMode getDefaultValue() {return new OlapLambdaProcessingMode(OlapLambdaProcessingMode.SET_CALC, OlapLambdaProcessingMode.PARALLEL_AXIS);}/*@formatter:on*/
  };
  /**
   * A single-choice enum, unlike the mask above; the default is ITERATOR.
   */
  public static final OlapEnumPropertyDescription<OlapFilterProcessingMode> mdxEvalFilterProcessingMode = new OlapEnumPropertyDescription<OlapFilterProcessingMode>("mdxEvalFilterProcessingMode", OlapFilterProcessingMode.class) {
    /*@formatter:off*/@Override public String getInfo() {return "Define the type of evaluation of the Filer and NonEmpty function (LAMBDA, ITERATOR).";}/*@formatter:on*/
    /*@formatter:off*/@Override public OlapFilterProcessingMode getDefaultValue() {return OlapFilterProcessingMode.ITERATOR;}/*@formatter:on*/
  };


  /**
   * This and the next two cache limits share the default of 1,000,000 entries: tuples per query,
   * tuples per cell, and calculated members per query.
   */
  public static final OlapIntegerPropertyDescription mdxQueryCacheMax = new OlapIntegerPropertyDescription("mdxQueryCacheMax") {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of tuples being cached during the processing of a MDX query.";}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 1000000;}/*@formatter:on*/
  };

  public static final OlapIntegerPropertyDescription mdxQueryCellCacheMax = new OlapIntegerPropertyDescription("mdxQueryCellCacheMax") {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of tuples being cached during the processing of a cell of a MDX query.";}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 1000000;}/*@formatter:on*/
  };

  public static final OlapIntegerPropertyDescription mdxQueryCalcMemberCacheMax = new OlapIntegerPropertyDescription("mdxQueryCalcMemberCacheMax") {
    /*@formatter:off*/@Override public String getInfo() {return "Maximum number of calculated members being cached during the processing of a MDX query.";}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 1000000;}/*@formatter:on*/
  };

  /**
   * ON_DEMAND is the default, between NONE and ALL among the values the info text lists.
   */
  public static final OlapEnumPropertyDescription<GFCalcTupleCacheMode> mdxQueryCalcMemberCacheMode = new OlapEnumPropertyDescription<GFCalcTupleCacheMode>("mdxQueryCalcMemberCacheMode", GFCalcTupleCacheMode.class) {
    /*@formatter:off*/@Override public String getInfo() {return "Define the type of calculated member cache used during the processing of a MDX query (NONE, ALL, ON_DEMAND).";}/*@formatter:on*/
    /*@formatter:off*/@Override public GFCalcTupleCacheMode getDefaultValue() {return GFCalcTupleCacheMode.ON_DEMAND;}/*@formatter:on*/
  };

  /**
   * STANDARD is the default summation; NEUMAIER is the compensated alternative named in the info
   * text.
   */
  public static final OlapEnumPropertyDescription<OlapAggregationSumAlgo> mdxSumAlgo = new OlapEnumPropertyDescription<OlapAggregationSumAlgo>("mdxSumAlgo", OlapAggregationSumAlgo.class) {
    /*@formatter:off*/@Override public String getInfo() {return "Define how double values are aggregated (aka. sum) to take into account rounding errors (STANDARD, NEUMAIER).";}/*@formatter:on*/
    /*@formatter:off*/@Override public OlapAggregationSumAlgo getDefaultValue() {return OlapAggregationSumAlgo.STANDARD;}/*@formatter:on*/
  };

  /**
   * Java views default to WHEN_REQUIRED compilation.
   */
  public static final OlapEnumPropertyDescription<OlapBuilderJavaViewCompilationMode> javaViewCompilationMode = new OlapEnumPropertyDescription<OlapBuilderJavaViewCompilationMode>("javaViewCompilationMode", OlapBuilderJavaViewCompilationMode.class) {
    /*@formatter:off*/@Override public String getInfo() {return "Define when Java views are compiled.";}/*@formatter:on*/
    /*@formatter:off*/@Override public OlapBuilderJavaViewCompilationMode getDefaultValue() {return OlapBuilderJavaViewCompilationMode.WHEN_REQUIRED;}/*@formatter:on*/
  };

  /**
   * NON EMPTY BEHAVIOR setup defaults to MANUAL rather than AUTO.
   */
  public static final OlapEnumPropertyDescription<S_NonEmptyBehaviorSetupMode> nonEmptyBehaviorSetupMode = new OlapEnumPropertyDescription<S_NonEmptyBehaviorSetupMode>("nonEmptyBehaviorSetupMode", S_NonEmptyBehaviorSetupMode.class) {
    /*@formatter:off*/@Override public String getInfo() {return "Define how the calculated member NON EMPTY BEHAVIOR setup (MANUAL, AUTO).";}/*@formatter:on*/
    /*@formatter:off*/@Override public S_NonEmptyBehaviorSetupMode getDefaultValue() {return S_NonEmptyBehaviorSetupMode.MANUAL;}/*@formatter:on*/
  };

  /**
   * At most 128 vector items go into a cell's FORMATTED_VALUE by default.
   */
  public static final OlapIntegerPropertyDescription pivotTableCellVectorFValueGviSize = new OlapIntegerPropertyDescription("pivotTableCellVectorFValueGviSize") {
    /*@formatter:off*/@Override public String getInfo() {return "This property defines the maximum number of vector items sent in the FORMATTED_VALUE of the pivot table cells (GVI).";}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 128;}/*@formatter:on*/
  };

  /**
   * This and defaultHierarchyAllMemberName give the default names "All-Level" and "All".
   */
  public static final OlapStringPropertyDescription defaultHierarchyAllLevelName = new OlapStringPropertyDescription("defaultHierarchyAllLevelName") {
    /*@formatter:off*/@Override public String getInfo() {return "This property defines the default name of the hierarchy all level.";}/*@formatter:on*/
    /*@formatter:off*/@Override public String getDefaultValue() {return "All-Level";}/*@formatter:on*/
  };

  public static final OlapStringPropertyDescription defaultHierarchyAllMemberName = new OlapStringPropertyDescription("defaultHierarchyAllMemberName") {
    /*@formatter:off*/@Override public String getInfo() {return "This property defines the default name of the hierarchy all member.";}/*@formatter:on*/
    /*@formatter:off*/@Override public String getDefaultValue() {return "All";}/*@formatter:on*/
  };

  /**
   * Defaults to true.
   */
  public static final OlapBooleanPropertyDescription dimensionCubeNameUnique = new OlapBooleanPropertyDescription("dimensionCubeNameUnique") {
    /*@formatter:off*/@Override public String getInfo() {return "This property defines whether a dimension name can be used as a cube name.";}/*@formatter:on*/
    /*@formatter:off*/@Override public Boolean getDefaultValue() {return true;}/*@formatter:on*/
  };

  /**
   * The default of 100,000 sets the number of non-empty evaluations for sets that take part in a
   * non-empty crossjoin.
   */
  public static final OlapIntegerPropertyDescription initialNonEmptyMaxRow = new OlapIntegerPropertyDescription("initialNonEmptyMaxRow") {
    /*@formatter:off*/@Override public String getInfo() {return "This property defines the number of non-empty evaluation for sets participating in non-empty crossjoin." ;}/*@formatter:on*/
    /*@formatter:off*/@Override public Integer getDefaultValue() {return 100000;}/*@formatter:on*/
  };

  /**
   * Returns the HashMap's values view, not a copy, so iteration order follows the HashMap and not
   * declaration order. The map is written only during class initialization, so the contents are
   * fixed once this class is usable.
   */
  public static Collection<OlapPropertyDescription> getAllDescriptions() {
    return descriptions.values();
  }

  /**
   * Returns null when no description is registered under name. The lookup is an exact,
   * case-sensitive String key match.
   */
  @Nullable
  public static OlapPropertyDescription getDescription(String name) {
    return descriptions.get(name);
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // PRIVATES
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
  private static final Map<String, OlapPropertyDescription> descriptions = new HashMap<String, OlapPropertyDescription>();

  static {
    // The helper gets the description type and this class, and each field it returns is cast to
    // OlapPropertyDescription below. This block follows every constant and the map's initializer.
    // Java runs static initializers in textual order, so moving this block or the map declaration
    // above the constants would make it read null fields or a null map.
    List<Field> fields = CdClassUtils.getAllDeclaredStaticFields(OlapPropertyDescription.class, OlapPropertyDescriptions.class);
    // Every field found is registered; none is filtered out beyond what the helper itself selects.
    for (Field field : fields) {
      try {
        // The check looks up the Java field name, while entries are stored under
        // description.getName(). The name string each constructor gets matches its field name
        // throughout this class, so the two agree. CdProgrammingException leaves a static
        // initializer, so it is unchecked, and it fails class initialization with
        // ExceptionInInitializerError.
        if (descriptions.containsKey(field.getName())) {
          throw new CdProgrammingException("Duplicated property description name [" + field + "]");
        }
        // The null receiver is valid because the field is static. The cast fails with
        // ClassCastException if the helper ever returns a field of another type.
        OlapPropertyDescription description = (OlapPropertyDescription) field.get(null);
        // HashMap.put replaces any earlier entry with the same key.
        descriptions.put(description.getName(), description);
      } catch (IllegalAccessException ex) {
        // IllegalAccessException is checked and cannot leave a static initializer, so it is
        // printed to standard error and then rethrown wrapped in the unchecked exception below.
        ex.printStackTrace(System.err);
        // The message names the failing field, and the original exception is kept as the cause.
        throw new CdProgrammingException("Field [" + field + "] error!", ex);
      }
    }
  }
}
