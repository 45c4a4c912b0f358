/*
 * Describes a data view that reads from a single source table, found through tabularDataId, and
 * forwards some or all of that source's selected columns next to its own column definitions.
 * solveDirectReferences must run before solveDirectReferencesColumns: the first turns the id into
 * the underlying table and drops old forwarded columns, and the second resolves forwardedColRefs
 * against that table. createResolvedForwardedColDefs then merges the source's selected columns
 * with the resolved references, following forwardedColumnType. Column definitions are held twice,
 * as the serialized columnDefs string and as the colDefs list. The COLUMN_DEFS property setter
 * keeps the list in step with the string.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.common.math.CdSortingGraph;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.view.javascript.OlapBuilderViewForwardedColumnType;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Base class for all multiple-language views.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderBaseLanguageDataView<N extends OlapBuilderBaseLanguageDataView, T extends OlapBuilderBaseLanguageDataViewLogic<N>>
    extends OlapBaseBuilderMultiTableDataView<N, T>
{
  //----------------------------------------------------------------------------------------------
  // INTERNALS
  //----------------------------------------------------------------------------------------------

  /**
   * Table id.
   */
  public static final CdProperty TABULAR_DATA = new CdReadWriteProperty(OlapBuilderBaseLanguageDataView.class, "tabularDataId")
  {
    @Override
    public Class<?> getType()
    {
      // Reports the tabular data identifier class as the property type, even though the backing
      // tabularDataId field is a String.
      return OlapBuilderTabularDataXmlIdentifier.class;
    }
  };

  /**
   * Table scheduling policy.
   */
  public static final CdProperty SCHEDULING_POLICY = new CdReadWriteProperty(OlapBuilderBaseLanguageDataView.class, "rowSchedulingPolicy");
  /**
   * Forwarded column type.
   */
  public static final CdProperty FORWARD_COLUMN_TYPE = new CdReadWriteProperty(OlapBuilderBaseLanguageDataView.class, "forwardedColumnType");
  /**
   * Forwarded column references.
   */
  public static final CdProperty FORWARD_COLUMN_REFS = new CdReadWriteProperty(OlapBuilderBaseLanguageDataView.class, "forwardedColRefs");
  /**
   * Column definitions; setting them also synchronizes the column list.
   */
  public static final CdProperty COLUMN_DEFS = new CdReadWriteProperty(OlapBuilderBaseLanguageDataView.class, "columnDefs")
  {
    @Override
    public Object get(Object bean) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException
    {
      return super.get(bean);
    }

    @Override
    public void set(Object bean, Object value) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException
    {
      // The string is stored first, so columnDefs holds the new value even if the sync below
      // fails.
      super.set(bean, value);
      try
      {
        // Passes the new string and this bean's setColDefs to synchronizeColumns. Setting
        // columnDefs through this property is how the colDefs list follows it; the plain
        // setColumnDefs does not do this.
        OlapBuilderBaseDataView.synchronizeColumns(((OlapBuilderBaseLanguageDataView) bean)::setColDefs, (String) value);
      }
      catch (RuntimeException | IOException ex)
      {
        OlapLoggers.BUILDER_VIEW_JAVASCRIPT.error("[builder] UI columns error", ex);
        // By now columnDefs has already changed, so this exception is the only sign that colDefs
        // may not match it.
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.DATA_VIEW_JS_COLS, ex);
      }
    }
  };

  //----------------------------------------------------------------------------------------------
  // MEMBERS
  //----------------------------------------------------------------------------------------------

  /**
   * Id of the source tabular data.
   */
  @XmlAttribute(name = "tableId")
  protected String tabularDataId;

  /**
   * The source tabular data.
   */
  @XmlTransient
  protected IOlapBuilderTabularDataDef underlying;

  /**
   * All columns definition, serialized as a string.
   */
  @XmlElement(name = "columnDefs", required = false)
  private String columnDefs;

  /**
   * All columns contained in this data view.
   */
  @XmlElements(@XmlElement(name = "column", type = OlapBuilderDataColumn.class))
  private List<IOlapBuilderDataColumnDef> colDefs;

  /**
   * Optional scheduling policy.
   */
  @XmlElement(name = "rowSchedulingPolicy", required = false)
  @Nullable
  private OlapBuilderSchedulingPolicy rowSchedulingPolicy;

  /**
   * Forwarded column type.
   */
  @XmlElement(name = "forwardedColumnType", required = true)
  private OlapBuilderViewForwardedColumnType forwardedColumnType = OlapBuilderViewForwardedColumnType.ALL;

  /**
   * Reference of all columns, from the underlying, automatically added as columns in this data view.
   */
  @XmlElement(name = "forwardedColumnRef", required = false)
  private List<OlapBuilderDataColumnRef> forwardedColRefs;

  /**
   * Resolved columns references.
   */
  @XmlTransient()
  private List<IOlapBuilderDataColumnDef> forwardedColDefs;

  //----------------------------------------------------------------------------------------------
  // CONSTRUCTORS
  //----------------------------------------------------------------------------------------------

  /**
   * Default constructor, for JAXB.
   */
  public OlapBuilderBaseLanguageDataView()
  {
  }

  /**
   * Constructor.
   *
   * @param name       name
   * @param underlying table to source from
   */
  public OlapBuilderBaseLanguageDataView(String name, IOlapBuilderTabularDataDef underlying)
  {
    super(name);
    // tabularDataId stays unset here, so getInternalTabularDataIds is empty for a view built this
    // way. A later solveDirectReferences replaces underlying with the lookup for that id.
    this.underlying = underlying;
  }

  //----------------------------------------------------------------------------------------------
  // DESIGNER API
  //----------------------------------------------------------------------------------------------

  @Override
  public UxBuilderDataViewTypeGroupId getUxGroupId()
  {
    return UxBuilderDataViewTypeGroupId.dvTypeGroupSourceCode;
  }

  //----------------------------------------------------------------------------------------------
  // MODEL API
  //----------------------------------------------------------------------------------------------

  public IOlapBuilderTabularDataDef getDirectUnderlying()
  {
    return underlying;
  }

  @Override
  public void solveDirectReferencesColumns(OlapBuilderReferenceSolver referenceSolver)
  {
    super.solveDirectReferencesColumns(referenceSolver);
    // Needs underlying from solveDirectReferences, which is why it runs after it. The references
    // are resolved against the current source only.
    this.forwardedColDefs = referenceSolver.getColumns(this.underlying, this.forwardedColRefs);
  }

  @Override
  public void onReferenceSolved(OlapBuilderErrorManager errorManager, CdSortingGraph<IOlapBuilderTabularDataDef> graph)
  {
    super.onReferenceSolved(errorManager, graph);
    // With no source set, nothing is added to the graph, and this view gets no edge from a source
    // table.
    if (this.underlying != null)
      graph.setOneOneRelation(this.underlying, this);
  }

  @Override
  public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver)
  {
    this.underlying = referenceSolver.getTabularData(tabularDataId);
    // Forwarded columns resolved for an earlier source are dropped. Until
    // solveDirectReferencesColumns runs again, getForwardedColDefs returns an empty list.
    this.forwardedColDefs = null;
  }

  //----------------------------------------------------------------------------------------------
  // FORWARDED_COLUMNS
  //----------------------------------------------------------------------------------------------

  public String getColumnDefs()
  {
    return columnDefs;
  }

  public void setColumnDefs(String columnDefs)
  {
    this.columnDefs = columnDefs;
  }

  @Override
  public OlapBuilderSchedulingPolicy schedulingPolicy()
  {
    // Can be null, because the field has no default and is optional in XML.
    return rowSchedulingPolicy;
  }

  public List<IOlapBuilderDataColumnDef> getColDefs()
  {
    if (colDefs == null)
    {
      // Callers never get null, but the empty list is immutable, so callers must not add to it.
      return Collections.emptyList();
    }
    return colDefs;
  }

  public void setColDefs(List<IOlapBuilderDataColumnDef> colDefs)
  {
    this.colDefs = colDefs;
  }

  public OlapBuilderViewForwardedColumnType getForwardedColumnType()
  {
    return forwardedColumnType;
  }

  public void setForwardedColumnType(OlapBuilderViewForwardedColumnType forwardedColumnType)
  {
    this.forwardedColumnType = forwardedColumnType;
  }

  public void setForwardedColRefs(List<OlapBuilderDataColumnRef> forwardedColRefs)
  {
    this.forwardedColRefs = forwardedColRefs;
  }

  public List<IOlapBuilderDataColumnDef> getForwardedColDefs()
  {
    if (forwardedColDefs != null)
    {
      // Null before references are solved; the empty list below covers that case.
      return forwardedColDefs;
    }
    return Collections.emptyList();
  }

  public List<IOlapBuilderDataColumnDef> createResolvedForwardedColDefs()
  {
    // A new list is built on each call, so callers may change it without touching the view or the
    // source.
    final List<IOlapBuilderDataColumnDef> columns = new ArrayList<>();
    if (underlying == null)
    {
      // With no source, every forwarded column type gives an empty list.
      return columns;
    }
    // ALL and ALL_BUT_SELECTION start from the source's selected columns, not from all of its
    // columns.
    List<IOlapBuilderDataColumnDef> tColumns = underlying.getSelectedColumns();
    OlapBuilderViewForwardedColumnType forwardedColDefsType = getForwardedColumnType();
    List<IOlapBuilderDataColumnDef> forwardedColDefs = getForwardedColDefs();
    switch (forwardedColDefsType)
    {
      case ALL:
        columns.addAll(tColumns);
        break;
      // Excludes by contains, so it relies on column equality. Example: selected a, b, c with
      // references resolved to b gives a, c.
      case ALL_BUT_SELECTION:
        for (IOlapBuilderDataColumnDef tColumn : tColumns)
        {
          if (!forwardedColDefs.contains(tColumn))
          {
            columns.add(tColumn);
          }
        }
        break;
      // Resolved references are added as they are, without checking them against the selected
      // columns. Example: references resolved to c, a give c, a in that order.
      case SELECTION:
        columns.addAll(forwardedColDefs);
        break;
      // Any other type gives an empty list. A null type fails at the switch with a
      // NullPointerException.
      default:
        break;
    }
    return columns;
  }

  //----------------------------------------------------------------------------------------------
  // MULTI TABLE INTERFACE
  //----------------------------------------------------------------------------------------------

  public String getTabularDataId()
  {
    return tabularDataId;
  }

  @Override
  public List<String> getInternalTabularDataIds()
  {
    // A new mutable list holding either zero or one id.
    List<String> list = new ArrayList<>();
    if (tabularDataId != null)
    {
      list.add(tabularDataId);
    }
    return list;
  }

  @Override
  protected List<IOlapBuilderTabularDataDef> getInternalUnderlyings()
  {
    // Holds either nothing or the single source table; it is empty until the source is set.
    List<IOlapBuilderTabularDataDef> list = new ArrayList<>();
    if (underlying != null)
    {
      list.add(underlying);
    }
    return list;
  }
}
