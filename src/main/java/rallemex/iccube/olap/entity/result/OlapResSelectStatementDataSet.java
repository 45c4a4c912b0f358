/*
 * Holds the evaluated result of an MDX select statement in axis form: the axes, an optional
 * slicer, default and initial members and the cell data, together with the execution context that
 * produced them. The context is not copied; permission filters, calculated members, statistics,
 * timings, colors and the locale are read from it on each call. The constructor replaces nulls
 * once, so later getters need no checks: a missing cube name gets a fixed text, a missing update
 * date comes from the schema, missing default members become an empty list and missing cells
 * become OlapResCellData.EMPTY. createGviQueryMetaInformation reads the axes and the slicer to
 * collect hierarchy names and non-empty flags. log and logInfo summarise the cell count and the
 * axis sizes.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.common.babylon.CdBabylonService;
import rallemex.iccube.babylon.OlapBabylonService;
import rallemex.iccube.exception.OlapException;
import rallemex.iccube.mdx.gvi.GviMdxQueryMetaInformation;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.iccube.olap.entity.result.model.IMember;
import rallemex.iccube.olap.entity.result.model.IResStatementDataSet;
import rallemex.iccube.olap.entity.result.script.OlapResScriptInfo;
import rallemex.iccube.olap.entity.result.slicer.OlapResSlicer;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapResSelectStatementDataSet extends OlapResStatementDataSet<OlapMdxStatementEvalStatistics> implements IResStatementDataSet {

  private final OlapMdxStatementExecutionContext context;

  private final MdxSelectQueryInfo        queryInfo;

  // cube name as given (may be null), used for the audit
  private final String                    cubeName_;

  /**
   * Never null, unlike cubeName_. When no cube name is given it holds "cube-not-available", so
   * callers of getCubeName can print it without a check.
   */
  private final String                    cubeName;
  private final Date                      cubeLastUpdate;

  private final OlapResAxis[]             axes;
  @Nullable
  private final OlapResSlicer             slicer;

  private final List<OlapMember>          defaultMembers;
  @Nullable
  private final List<OlapMember>          initialMembers;

  private final OlapResCellData           cells;

  private final OlapNameContext           nameContext;

  /**
   * Starts false and only disableDrilldown changes it; nothing here sets it back.
   */
  private boolean                         drilldownDisabled;
  /**
   * Written only through isInR(boolean).
   */
  private boolean                         isInR;

  public OlapResSelectStatementDataSet(OlapMdxStatementExecutionContext context) {
    // Builds an empty result with no MDX text and a zero-length axis array. getColumnAxis must not
    // be called on such an instance, because it reads axes[0].
    this(context, "", new MdxSelectQueryInfo(0), null, null, new OlapResAxis[ 0 ], null, null, null, null);
  }

  public OlapResSelectStatementDataSet(OlapMdxStatementExecutionContext context, String mdx, MdxSelectQueryInfo queryInfo, @Nullable String cubeName, @Nullable Date cubeLastUpdate, OlapResAxis[] axes, @Nullable OlapResSlicer slicer, @Nullable List<OlapMember> defaultMembers, @Nullable List<OlapMember> initialMembers, @Nullable OlapResCellData cells) {
    super(context.getSchemaName(), mdx);
    this.context = context;
    this.nameContext = context.getNameContext();
    this.queryInfo = queryInfo;
    this.cubeName_ = cubeName;
    this.cubeName = cubeName == null ? "cube-not-available" : cubeName;
    // With no date given, the schema's last data update time is used, so getCubeLastUpdate never
    // returns null.
    this.cubeLastUpdate = cubeLastUpdate == null ? context.getSchema().getLastDataUpdatedTime() : cubeLastUpdate;
    this.axes = axes;
    this.slicer = slicer;
    this.defaultMembers = defaultMembers == null ? Collections.emptyList() : defaultMembers;
    this.initialMembers = initialMembers;
    // EMPTY lets hasCellsOnError, getCellError, log and logInfo call cells without a null check.
    this.cells = cells == null ? OlapResCellData.EMPTY : cells;
  }

  //
  // audit

  @Override
  public boolean isReportingMF() {
    return context.isReportingMF();
  }

  @Override
  public boolean isMdxAudit() {
    return true;
  }

  @Override
  public String getCubeNameForMdxAudit() {
    // Returns the name exactly as it was passed in, null included, whereas getCubeName returns the
    // fixed text in that case.
    return cubeName_;
  }

  @Override
  public String getKind() {
    return "select";
  }

  //
  // in R

  @Override
  public boolean isInR() {
    return isInR;
  }

  /**
   * Assigns the flag and returns it, so a caller can set it and test it in one expression.
   */
  public boolean isInR(boolean value) {
    return isInR = value;
  }

  //
  // context, schema permissions

  public OlapMdxStatementExecutionContext getContext() {
    return context;
  }

  @Override
  @Nullable
  public OlapMemberFilter getSchemaPermissionsDimensionFilter() {
    return context.getSchemaPermissionsDimensionFilter();
  }

  @Override
  public OlapCalculatedMemberManager getCalcMemberManager() {
    return context.getCalcMemberManager();
  }

  @Override
  public OlapMdxStatementEvalStatistics getEvalStatistics() {
    return context.getEvalStatistics();
  }

  @Override
  public MdxSelectQueryInfo getQueryInfo() {
    return queryInfo;
  }

  @Override
  public String getCubeName() {
    return cubeName;
  }

  public Date getCubeLastUpdate() {
    return cubeLastUpdate;
  }

  public int getAxisCount() {
    return axes.length;
  }

  @Override
  public OlapResAxis[] getAxes() {
    return axes;
  }

  @Nullable
  public OlapResAxis getRowAxis() {
    // Axis 1 is the row axis. The result is null when there are zero or one axes, for example a
    // query with columns only.
    return axes.length <= 1 ? null : axes[ 1 ];
  }

  public OlapResAxis getColumnAxis() {
    // Precondition: at least one axis; with an empty array this throws
    // ArrayIndexOutOfBoundsException.
    return axes[ 0 ];
  }

  @Nullable
  public OlapResSlicer getSlicer() {
    return slicer;
  }

  public List<OlapMember> getDefaultMembers() {
    return defaultMembers;
  }

  @Nullable
  public List<OlapMember> getInitialMembers() {
    return initialMembers;
  }

  @Override
  public OlapResCellData getCells() {
    return cells;
  }

  @Override
  public boolean isWithSlicer() {
    // True for every instance, even when slicer is null.
    return true;
  }

  public Map<OlapMember, OlapMemberPropertyValues> getAllMemberPropertyValues() {
    // extract properties from all axes
    Map<OlapMember, OlapMemberPropertyValues> memberPropertyValues = new HashMap<>();
    for (OlapResAxis axis : axes) {
      // putAll overwrites earlier entries, so a member found on several axes keeps the property
      // values of the last axis that holds it.
      memberPropertyValues.putAll(axis.getPropertyValues());
    }
    return memberPropertyValues;
  }

  @Override
  public GviMdxQueryMetaInformation createGviQueryMetaInformation(@Nullable OlapResultStoreInformation info) {
    // GVI support

    // axes
    List<String> axis0hierarchies = new ArrayList<>();
    List<String> axis1hierarchies = new ArrayList<>();
    List<String> axis2hierarchies = new ArrayList<>();

    boolean nonEmptyAxis0 = false;
    boolean nonEmptyAxis1 = false;
    boolean nonEmptyAxis2 = false;

    // axisNb is the position of the axis. Only positions 0, 1 and 2 are recorded, so with four
    // axes the fourth one adds nothing.
    int axisNb = 0;
    for (OlapResAxis axis : getAxes()) {
      if (axisNb == 0) {
        // Hierarchies are read from one representative tuple of the axis, since all tuples of an
        // MDX axis set have the same hierarchies.
        IResStatementDataSet.extractHierarchies(nameContext, axis0hierarchies, axis.getAnyTuple());
        nonEmptyAxis0 = axis.hasNonEmptyKeyword();
      }
      else if (axisNb == 1) {
        IResStatementDataSet.extractHierarchies(nameContext, axis1hierarchies, axis.getAnyTuple());
        nonEmptyAxis1 = axis.hasNonEmptyKeyword();
      }
      else if (axisNb == 2) {
        IResStatementDataSet.extractHierarchies(nameContext, axis2hierarchies, axis.getAnyTuple());
        nonEmptyAxis2 = axis.hasNonEmptyKeyword();
      }
      axisNb++;
    }

    // slicer
    List<String> slicerHierarchies = new ArrayList<>();
    // This local shadows the field of the same name and holds the same value.
    OlapResSlicer slicer = getSlicer();
    // When there is no slicer, slicerHierarchies stays an empty list.
    if (slicer != null) {
      IResStatementDataSet.extractHierarchies(nameContext, slicerHierarchies, slicer.getAnyTuple());
    }

    String schemaName = getSchemaName();
    String cubeName = getCubeName();
    long timestamp = context.getSchemaDataTimestamp();
    List<OlapTupleSet<? extends OlapTuple>> filterByInfo = context.getFilterByInfo();
    boolean markedForDrilldownStop = context.isMarkedForDrilldownStop();
    String hierarchyUniqueNameStyle = context.getHierarchyUniqueNameStyle().name();
    // getExecutionTimeMS is -1 when setExecutionTimeMS has not yet been called on this result.
    return new GviMdxQueryMetaInformation(info, schemaName, cubeName, timestamp, hierarchyUniqueNameStyle, nonEmptyAxis0, nonEmptyAxis1, nonEmptyAxis2, axis0hierarchies, axis1hierarchies, axis2hierarchies, slicerHierarchies, filterByInfo, markedForDrilldownStop, getExecutionTimeMS());
  }

  @Override
  public boolean hasCellsOnError() {
    return cells.hasErrors();
  }

  @Override
  @Nullable
  public OlapException getCellError() {
    return cells.getError();
  }

  @Override
  public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon) {
    // Returns the fixed kind "select" with the text "..."; the babylon service is not used.
    return new OlapResScriptInfo("select", "...");
  }

  @Override
  public OlapNameContext getNameContext() {
    return nameContext;
  }

  @Override
  @Nullable
  public OlapMember lookupCalculatedMember(OlapNameContext nameContext, OlapEntityIdentifier id) {
    return getCalcMemberManager().lookupCalculatedMember(nameContext, id);
  }

  public OlapBabylonService getBabylonService() {
    return context.getBabylonService();
  }

  @Override
  public Locale getLocale() {
    // Overrides the ENGLISH default of the base class with the locale of the context's babylon
    // service.
    return getBabylonService().getLocale();
  }

  public void disableDrilldown() {
    drilldownDisabled = true;
  }

  @Override
  public boolean isDrilldownDisabled() {
    return drilldownDisabled;
  }

  public long getAxisElapsedMS() {
    return context.getAxisElapsedMS();
  }

  public long getTotalElapsedMS() {
    return context.getTotalElapsedMS();
  }

  @Override
  @Nullable
  public String getColor(IMember member) {
    return context.getColor(member);
  }

  //
  // log

  @Override
  public void log(Logger logger, long requestId) {
    // Writes two lines tagged with the request id, using the same axis summary as logInfo.
    logger.info("MDX " + requestId + "   cells: " + cells.getCellCount());
    logger.info("MDX " + requestId + "    axes: " + createAxesInfo());
  }

  @Override
  public String logInfo() {
    return " cells:" + cells.getCellCount() + " axes:" + createAxesInfo();
  }

  /**
   * Joins the tuple count of each axis with "x". For axes of 3 and 12 tuples the result is "3x12",
   * and with no axes it is "".
   */
  private String createAxesInfo() {
    StringBuilder sb = new StringBuilder("");
    for (int ii = 0; ii < axes.length; ii++) {
      OlapResAxis axis = axes[ ii ];
      if (ii > 0) {
        sb.append("x");
      }
      sb.append(axis.getTupleCount());
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return "SELECT-RESULT";
  }

}
