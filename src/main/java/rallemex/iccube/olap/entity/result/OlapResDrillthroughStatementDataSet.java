/*
 * Wraps the outcome of a drillthrough statement: the execution context, an optional cube name, the
 * drillthrough collection, an optional tidy row limit and a flag telling whether that limit was
 * hit. It always asks for MDX auditing. It resolves names and locale through the execution
 * context, and it logs and renders itself for scripts with fixed text. JSON output comes from
 * handing the collection the request context and the tidy limits, with absent limits replaced by
 * defaults.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;
import rallemex.iccube.olap.entity.result.tidy.serialize.IOlapSerializedTidyResource;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughCollection;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapResDrillthroughStatementDataSet extends OlapResStatementDataSet<Map<String, String>>
{
  private final OlapMdxStatementExecutionContext context;
  private final String                           cubeName;
  private final OlapDrillthroughCollection collection;
  /**
   * Null means no tidy limit was given; serializeAsJson then passes Integer.MAX_VALUE.
   */
  @Nullable
  private final Integer                          tidyMaxRowCount;
  /**
   * Null is passed on as false when serializing.
   */
  @Nullable
  private final Boolean                          tidyMaxRowCountReached;

  public OlapResDrillthroughStatementDataSet(OlapMdxStatementExecutionContext context, @Nullable String cubeName, String mdx, OlapDrillthroughCollection collection, @Nullable Integer tidyMaxRowCount, @Nullable Boolean tidyMaxRowCountReached)
  {
    // A null context only gets a placeholder schema name here. getNameContext, getBabylonService
    // and getLocale dereference context, so they need a non-null one.
    super(context == null ? "schema-not-available" : context.getSchema().getName(), mdx);
    this.context = context;
    this.cubeName = cubeName;
    this.collection = collection;
    this.tidyMaxRowCount = tidyMaxRowCount;
    this.tidyMaxRowCountReached = tidyMaxRowCountReached;
  }

  @Override
  public boolean isMdxAudit()
  {
    return true;
  }

  @Nullable
  @Override
  public String getCubeNameForMdxAudit()
  {
    return cubeName;
  }

  public int getMaxRows()
  {
    // The row cap is read from the collection, independently of tidyMaxRowCount.
    return collection.getMaxRowCount();
  }

  public OlapDrillthroughCollection getCollection()
  {
    return collection;
  }

  @Nullable
  public Integer getTidyMaxRowCount()
  {
    return tidyMaxRowCount;
  }

  @Nullable
  public Boolean getTidyMaxRowCountReached()
  {
    return tidyMaxRowCountReached;
  }

  @Override
  public String toString()
  {
    return "DRILLTHROUGH-RESULT";
  }

  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon)
  {
    // The details are the literal "...", so the drillthrough rows are not echoed into script
    // output.
    return new OlapResScriptInfo("drillthrough", "...");
  }

  @Override
  public OlapNameContext getNameContext()
  {
    return context.getNameContext();
  }

  public OlapBabylonService getBabylonService()
  {
    return context.getBabylonService();
  }

  @Override
  public Locale getLocale()
  {
    // The locale comes from the babylon service of the execution context.
    return getBabylonService().getLocale();
  }

  @Override
  public void log(Logger logger, long requestId)
  {
    logger.info(("MDX " + requestId) + " : drillthrough");
  }


  public IOlapSerializedTidyResource serializeAsJson(OlapEngineRequestContext context, @Nullable OlapResultStoreInformation info) throws IOException
  {
    // Example: with both tidy fields null, the collection receives Integer.MAX_VALUE and false.
    return collection.serializeAsJson
      (
        context,
        tidyMaxRowCount != null ? tidyMaxRowCount : Integer.MAX_VALUE,
        tidyMaxRowCountReached != null ? tidyMaxRowCountReached : false,
        info
      );
  }
}
