/*
 * Time dimension produced by a wizard, stored under the XML root element timeWizardDimension; it
 * always reports itself as a time dimension. It uses an external table and time column when both a
 * column reference and a non-blank table id are stored, and solveReference resolves them.
 * Otherwise it falls back to an internal empty table whose columns are rebuilt from the default
 * hierarchy's fact-indexing columns each time that table is requested. After unmarshalling,
 * afterUnmarshal takes the from/to range from the default hierarchy when neither bound was stored.
 * Building is delegated to OlapBuilderTimeWizardDimensionBuilder and validation to
 * OlapBuilderTimeWizardDimensionValidator.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.common.collection.CdSingleItemList;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.xml.CdLocalDateTimeXmlAdapter;
import rallemex.common.xml.CdLocaleXmlAdapter;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.iccube.builder.datasource.empty.OlapBuilderEmptyDataTable;
import rallemex.iccube.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.iccube.builder.model.builders.dimension.BaseDimensionBuilder;
import rallemex.iccube.builder.model.builders.dimension.OlapBuilderTimeWizardDimensionBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchy;
import rallemex.iccube.builder.model.validation.OlapBuilderTimeWizardDimensionValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

@XmlRootElement(name = "timeWizardDimension")
public class OlapBuilderTimeWizardDimension extends OlapBuilderBaseExDimension<OlapBuilderTimeWizardHierarchy> implements IOlapBuilderJaxbListener {

  public static final CdProperty FROM = new CdReadWriteProperty(OlapBuilderTimeWizardDimension.class, "from");
  public static final CdProperty TO = new CdReadWriteProperty(OlapBuilderTimeWizardDimension.class, "to");
  public static final CdProperty DEFAULT_TIME_DIMENSION = new CdReadWriteProperty(OlapBuilderTimeWizardDimension.class, "defaultTimeDimension");
  public static final CdProperty IS_INDEXING_BY_RANGE = new CdReadWriteProperty(OlapBuilderTimeWizardDimension.class, "isIndexingByRange");
  public static final CdProperty DATA_VIEW = new CdReadWriteProperty(OlapBuilderTimeWizardDimension.class, "dataTableId") {
    @Override
    public Class<?> getType() {
      return OlapBuilderTabularDataXmlIdentifier.class;
    }
  };
  public static final CdProperty TIME_COLUMN = new CdReadWriteProperty(OlapBuilderTimeWizardDimension.class, "timeWizardColumnRef");
  public static final CdProperty LOCALE = new CdReadWriteProperty(OlapBuilderTimeWizardDimension.class, "locale");
  @XmlAttribute(name = "isDefaultTimeDimension")
  private boolean defaultTimeDimension;
  @XmlAttribute(name = "isIndexingByRange")
  private boolean isIndexingByRange;
  @XmlJavaTypeAdapter(CdLocalDateTimeXmlAdapter.class)
  @XmlAttribute
  private LocalDateTime from;
  @XmlJavaTypeAdapter(CdLocalDateTimeXmlAdapter.class)
  @XmlAttribute
  private LocalDateTime to;
  @XmlAttribute(name = "dataTableId")
  private String dataTableId;
  /**
   * The persisted reference to the time column; the resolved column object is kept separately in
   * timeWizardColumn.
   */
  @XmlElement(name = "timeWizardColumn")
  private OlapBuilderDataColumnRef timeWizardColumnRef;
  @XmlJavaTypeAdapter(CdLocaleXmlAdapter.class)
  @XmlElement
  private Locale locale;
  @XmlTransient
  @Nullable
  private IOlapBuilderTabularDataDef dataTable;
  @XmlTransient
  @Nullable
  private IOlapBuilderDataColumnDef timeWizardColumn;
  /**
   * Lazily created internal table, reused across calls until getDataView(Map) hands it out and
   * resets this field to null.
   */
  @XmlTransient
  private OlapBuilderEmptyDataTable fakeTable = null;

  public OlapBuilderTimeWizardDimension() {
  }

  public OlapBuilderTimeWizardDimension(String name, String id, boolean defaultTimeDimension, List<OlapBuilderTimeWizardHierarchy> timeWizHierarchies) {
    super(name, id, timeWizHierarchies);
    this.defaultTimeDimension = defaultTimeDimension;
  }

  public void setTimeWizardColumnRef(OlapBuilderDataColumnRef timeWizardColumnRef) {
    this.timeWizardColumnRef = timeWizardColumnRef;
  }

  public OlapBuilderDataColumnRef getTimeWizardColumnRef() {
    return timeWizardColumnRef;
  }

  @Nullable
  public IOlapBuilderDataColumnDef getTimeWizardColumn() {
    return timeWizardColumn;
  }

  @Override
  public Locale getLocale() {
    return locale;
  }

  @Override
  public BaseDimensionBuilder createBuilder(OlapBuilderContext context, OlapDimension olapDimension) {
    return new OlapBuilderTimeWizardDimensionBuilder<>(context, olapDimension, this);
  }

  @Override
  public List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies() {
    return new CdSingleItemList<>(OlapBuilderTimeWizardHierarchy.class);
  }

  public LocalDateTime getFrom() {
    return from;
  }

  public LocalDateTime getTo() {
    return to;
  }

  @Override
  public boolean changesOnIncrementalLoad() {
    // Only a dimension bound to an external table reports changes on incremental load; one that
    // uses the internal table reports none.
    return !useInternalTable();
  }

  @Override
  public boolean isFactIndexing() {
    return true;
  }

  @Override
  public boolean isIndexingByRange() {
    return isIndexingByRange;
  }

  public void setIndexingByRange(boolean indexingByRange) {
    isIndexingByRange = indexingByRange;
  }

  @Override
  public boolean isTimeDimension() {
    return true;
  }

  @Override
  public boolean isDefaultTimeDimension() {
    return defaultTimeDimension;
  }

  @Override
  public IOlapBuilderHierarchyDef createEmptyHierarchy() {
    return new OlapBuilderTimeWizardHierarchy();
  }

  @Override
  @Nullable
  public IOlapBuilderDataTableDef getInternalCreatedDataTable() {
    // Builds and returns the internal table even when an external table is configured, so callers
    // should check useInternalTable first.
    buildInternalTable();
    return fakeTable;
  }

  public boolean useInternalTable() {
    // Either condition alone selects the internal table; for example, a set column reference with
    // a table id of "  " still uses the internal table.
    return timeWizardColumnRef == null || CdStringUtils.isNullOrBlank(dataTableId);
  }

  @Override
  @Nullable
  public String getDataTableId() {
    // In internal mode the reported id is the internal table's id, not the stored one;
    // getDefinedTableId always returns the stored value.
    if (useInternalTable()) {
      buildInternalTable();
      return fakeTable.getId();
    }
    return dataTableId;
  }

  /**
   * Sets the stored id directly; while useInternalTable holds, getDataTableId still reports the
   * internal table's id.
   */
  public void setDataTableId_(String dataTableId) {
    this.dataTableId = dataTableId;
  }

  @Override
  public IOlapBuilderTabularDataDef getDataView() {
    if (useInternalTable()) {
      buildInternalTable();
      return fakeTable;
    }
    // External mode returns the table found by solveReference, which is null before that call or
    // when the lookup failed.
    return dataTable;
  }

  public IOlapBuilderTabularDataDef getDataTable() {
    return dataTable;
  }

  @Nullable
  @Override
  public IOlapBuilderTabularDataDef getDataView(Map<String, IOlapBuilderDataTableDef> tables) {
    if (useInternalTable()) {
      // hands the internal table over to the caller; a new one is built on next use
      buildInternalTable();
      OlapBuilderEmptyDataTable res = fakeTable;
      fakeTable = null;
      return res;
    }
    // The map is not consulted in either mode, unlike the base tabular dimension, which looks its
    // id up there.
    return dataTable;
  }

  /**
   * Synchronized so that concurrent callers do not create two tables or interleave column resets.
   * Columns are cleared on every call, so they always mirror the current default hierarchy. If
   * there is no default hierarchy, or it returns null columns, the table is left with no columns.
   */
  private synchronized void buildInternalTable() {
    if (fakeTable == null) {
      // The internal table is named after this dimension.
      fakeTable = OlapBuilderEmptyDataTable.buildEmpty(getName());
    }
    fakeTable.clearColumns();

    OlapBuilderTimeWizardHierarchy timeWizHierarchy = getDefaultHierarchy();
    if (timeWizHierarchy != null) {
      List<? extends IOlapBuilderDataColumnDef> colums = timeWizHierarchy.getFactIndexingColumns();
      if (colums != null) {
        fakeTable.resetColumns(colums);
      }
    }
  }

  @Override
  public OlapBuilderValidator<IOlapBuilderCubeDef, IOlapBuilderDimensionDef<OlapBuilderTimeWizardHierarchy>> getValidator() {
    return new OlapBuilderTimeWizardDimensionValidator<>();
  }

  @Override
  public void beforeMarshal() {
  }

  @Override
  public void afterUnmarshal() {
    // When both bounds are null, they are copied from the default hierarchy. If either bound is
    // set, the stored values are kept, so a lone from without a to is not completed, though
    // peekFrom and peekTo are still called on the hierarchy.
    OlapBuilderTimeWizardHierarchy hier = getDefaultHierarchy();
    if (hier != null) {
      if (from == null && to == null) {
        from = hier.peekFrom();
        to = hier.peekTo();
      } else {
        hier.peekFrom();
        hier.peekTo();
      }
    }
  }

  public void setFromTo(LocalDateTime from, LocalDateTime to) {
    this.from = from;
    this.to = to;
  }

  @Override
  public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef noTabularData) {
    super.solveReference(referenceSolver, noTabularData);
    // The lookup uses the stored id, not getDataTableId, so the internal table's id never reaches
    // the solver; the column is resolved only when the table is found.
    dataTable = referenceSolver.getTabularData(dataTableId);
    timeWizardColumn = dataTable == null ? null : referenceSolver.getColumn(dataTable, timeWizardColumnRef);
  }

  @Override
  public String getDefinedTableId() {
    return dataTableId;
  }
}
