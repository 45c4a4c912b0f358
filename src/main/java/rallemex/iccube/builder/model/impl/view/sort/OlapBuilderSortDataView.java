/*
 * Defines the persisted sort view: it stores sort column references and a descending flag,
 * resolves those references against the underlying table, and hands the result to its validator
 * and its logic. solveDirectReferences clears the resolved sort columns and
 * solveDirectReferencesColumns rebuilds them from the underlying table. After unmarshalling, a
 * definition flagged parentChild is replaced by a parent-child sort view built from it.
 */
package rallemex.iccube.builder.model.impl.view.sort;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataView;
import rallemex.iccube.builder.model.impl.view.parentchildsort.sort.OlapBuilderParentChildSortDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

import org.apache.http.annotation.Obsolete;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "sortDataView")
public class OlapBuilderSortDataView
    extends OlapBuilderSingleTableDataView<OlapBuilderSortDataView, OlapBuilderSortDataViewLogic>
{
  /**
   * Property handles whose names match the sortColRefs and isDesOrder fields.
   */
  public static final CdProperty SORT_COLUMNS = new CdReadWriteProperty(OlapBuilderSortDataView.class, "sortColRefs");
  public static final CdProperty ORDER_KIND = new CdReadWriteProperty(OlapBuilderSortDataView.class, "isDesOrder");
  /**
   * References by name into the underlying table; the logic looks each one up among the view's own
   * columns.
   */
  @XmlElement(name = "sortColumn", required = true)
  private List<OlapBuilderDataColumnRef> sortColRefs;
  /**
   * Still read by tranformAfterUnMarshall to choose the parent-child sort view.
   */
  @XmlElement(name = "parentChild", required = true)
  @Obsolete
  private boolean parentChild;
  @XmlElement(name = "missingParentId", required = false)
  @Obsolete
  private String missingParentId;
  /**
   * When true the logic negates each comparison, giving descending order.
   */
  @XmlElement(name = "isDesOrder", required = false)
  private boolean isDesOrder;

  /**
   * Not persisted; filled by solveDirectReferencesColumns and passed to the validator.
   */
  @XmlTransient
  private List<IOlapBuilderDataColumnDef> sortColumnDef;

  @Override
  @Nullable
  public String getHelpUrl()
  {
    return "etl_sort";
  }

  @Override
  public UxBuilderDataViewTypeGroupId getUxGroupId()
  {
    return UxBuilderDataViewTypeGroupId.dvTypeGroupClassic;
  }

  public List<OlapBuilderDataColumnRef> getSortColRefs()
  {
    return sortColRefs;
  }

  public boolean isParentChild()
  {
    return parentChild;
  }

  public boolean getDesOrder()
  {
    return isDesOrder;
  }

  public String getMissingParentId()
  {
    return missingParentId;
  }

  @Override
  protected OlapBuilderSortDataViewLogic createLogic()
  {
    return new OlapBuilderSortDataViewLogic(this);
  }

  @Override
  public OlapBuilderSchedulingPolicy schedulingPolicy()
  {
    return null;
  }

  @Override
  public String getInternalFriendlyTypeName()
  {
    StringBuilder sb = new StringBuilder();

    if (underlying != null)
    {
      sb.append(underlying.getName());
    }
    else
    {
      sb.append("<null>");
    }

    // For an underlying table named sales this gives "Sort View ( sales )"; without one the name
    // shows as <null>.
    return "Sort View" +
           " ( " + sb.toString() + " )";
  }

  @Override
  public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderSortDataView> getValidator()
  {
    // The validator receives whatever sortColumnDef holds at this moment, which is null right
    // after solveDirectReferences and before the columns are resolved.
    return new OlapBuilderSortDataViewValidator(sortColumnDef);
  }

  @Override
  public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver)
  {
    super.solveDirectReferences(referenceSolver);
    sortColumnDef = null;
  }

  @Override
  public void solveDirectReferencesColumns(OlapBuilderReferenceSolver referenceSolver)
  {
    super.solveDirectReferencesColumns(referenceSolver);
    sortColumnDef = referenceSolver.getColumns(underlying, sortColRefs);
  }

  @Override
  public IOlapBuilderDataViewDef tranformAfterUnMarshall()
  {
    // Returns this view unchanged unless the obsolete parent-child flag is set.
    if (!parentChild)
    {
      return this;
    }
    return new OlapBuilderParentChildSortDataView(this);
  }
}
