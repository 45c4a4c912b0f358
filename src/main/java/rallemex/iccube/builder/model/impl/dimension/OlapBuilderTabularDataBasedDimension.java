/*
 * Abstract base for dimensions that are bound to one tabular data source by its id and that
 * persist the id, the time-dimension flags and the range-indexing flag as XML attributes. The data
 * table object itself is transient. The constructor and setDataView keep the object and its id in
 * step. After loading, solveReference looks the table up again by id and asks the reference solver
 * to resolve every hierarchy against it. getDataView(Map) ignores the stored object and looks the
 * id up in a map supplied by the caller.
 */
package rallemex.iccube.builder.model.impl.dimension;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderTabularDataBasedDimension<T extends IOlapBuilderHierarchyDef> extends OlapBuilderBaseExDimension<T> {

  /**
   * getType is overridden so that this property reports OlapBuilderTabularDataXmlIdentifier as its
   * type, while the backing field holds a plain String id.
   */
  public static final CdProperty DATA_VIEW = new CdReadWriteProperty(OlapBuilderTabularDataBasedDimension.class, "dataTableId") {
    @Override
    public Class<?> getType() {
      return OlapBuilderTabularDataXmlIdentifier.class;
    }
  };
  public static final CdProperty TIME_DIMENSION = new CdReadWriteProperty(OlapBuilderTabularDataBasedDimension.class, "timeDimension");
  public static final CdProperty DEFAULT_TIME_DIMENSION = new CdReadWriteProperty(OlapBuilderTabularDataBasedDimension.class, "defaultTimeDimension");
  public static final CdProperty IS_INDEXING_BY_RANGE = new CdReadWriteProperty(OlapBuilderTabularDataBasedDimension.class, "isIndexingByRange");
  @XmlAttribute(name = "dataTableId")
  private String dataTableId;
  @XmlAttribute(name = "isTimeDimension")
  private boolean timeDimension;
  @XmlAttribute(name = "isDefaultTimeDimension")
  private boolean defaultTimeDimension;
  @XmlAttribute(name = "isIndexingByRange")
  private boolean isIndexingByRange;
  /**
   * Not written to XML, so it stays null after unmarshalling until setDataView or solveReference
   * fills it.
   */
  @XmlTransient
  private IOlapBuilderTabularDataDef dataTable;

  protected OlapBuilderTabularDataBasedDimension() {
  }

  /**
   * setDataView runs last so that dataTableId is taken from the table; a null table leaves both
   * the table and the id null.
   */
  protected OlapBuilderTabularDataBasedDimension(IOlapBuilderTabularDataDef dataTable, String name, String id, List<T> hierarchies, boolean timeDimension, boolean defaultTimeDimension) {
    super(name, id, hierarchies);
    this.timeDimension = timeDimension;
    this.defaultTimeDimension = defaultTimeDimension;
    setDataView(dataTable);
  }

  @Override
  public boolean isTimeDimension() {
    // The default flag also counts as the time flag: with timeDimension false and
    // defaultTimeDimension true, this returns true.
    return timeDimension || isDefaultTimeDimension();
  }

  @Override
  public boolean isDefaultTimeDimension() {
    return defaultTimeDimension;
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
  public String getDataTableId() {
    return dataTableId;
  }

  public void setDataTableId(String dataTableId) {
    this.dataTableId = dataTableId;
  }

  @Override
  public IOlapBuilderTabularDataDef getDataView() {
    return dataTable;
  }

  public void setDataView(IOlapBuilderTabularDataDef dataView) {
    dataTable = dataView;
    // Clearing the view with null also clears the id, so a later solveReference or
    // getDataView(Map) finds no table.
    dataTableId = dataView == null ? null : dataView.getId();
  }

  @Nullable
  @Override
  public IOlapBuilderTabularDataDef getDataView(Map<String, IOlapBuilderDataTableDef> tables) {
    // A missing id returns null without consulting the map; otherwise the result is the map entry,
    // which is null when the id is absent.
    if (dataTableId == null) {
      return null;
    }
    return tables.get(dataTableId);
  }

  @Override
  public List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies() {
    // No hierarchy classes are offered at this level; callers receive null, not an empty list.
    return null;
  }

  @Override
  public void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef noTabularData) {
    super.solveReference(referenceSolver, noTabularData);
    // Replaces any table set earlier with the solver's lookup by the stored id; when nothing is
    // found the field becomes null and hierarchy resolution is skipped.
    dataTable = referenceSolver.getTabularData(dataTableId);
    if (dataTable == null) {
      return;
    }

    List<IOlapBuilderDataColumnDef> selectedColumns = dataTable.getSelectedColumns();
    // Hierarchies are resolved only when the table has at least one selected column, and only when
    // the inherited hierarchy list is not null.
    if (selectedColumns != null && !selectedColumns.isEmpty() && hierarchies != null) {
      int size = hierarchies.size();

      for (int ii = 0; ii < size; ii++) {
        T hierarchy = hierarchies.get(ii);
        referenceSolver.solveReference(hierarchy, dataTable);
      }
    }
  }
}
