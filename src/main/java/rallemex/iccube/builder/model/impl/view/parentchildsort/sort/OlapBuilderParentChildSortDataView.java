/*
 * Orders the rows of one underlying table as a parent/child tree, and is built from an existing
 * sort view whose first sort column becomes the child id and whose second becomes the parent id.
 * Column references and options are read from and written to XML. The resolved column definitions
 * are not stored in XML: solveDirectReferences clears them and solveDirectReferencesColumns sets
 * them again against the underlying table. getValidator hands these resolved definitions to the
 * validator, so validation depends on the column phase having run. The sorting itself is done by
 * the logic object that createLogic returns.
 */
package rallemex.iccube.builder.model.impl.view.parentchildsort.sort;

import rallemex.common.collection.CdCollections;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataView;
import rallemex.iccube.builder.model.impl.view.sort.OlapBuilderSortDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "parentChildSortDataView")
public class OlapBuilderParentChildSortDataView
    extends OlapBuilderSingleTableDataView<OlapBuilderParentChildSortDataView, OlapBuilderParentChildSortDataViewLogic> {
  public static final CdProperty PARENT_COL_REF =
      new CdReadWriteProperty(OlapBuilderParentChildSortDataView.class, "parentColRef");
  public static final CdProperty CHILD_COL_REF =
      new CdReadWriteProperty(OlapBuilderParentChildSortDataView.class, "childColRef");
  public static final CdProperty MISSING_PARENT_ID =
      new CdReadWriteProperty(OlapBuilderParentChildSortDataView.class, "missingParentId");

  /**
   * The property name is the raw field name "isDesOrder", so it matches the XML element and the
   * field rather than a friendlier label.
   */
  public static final CdProperty ORDER_KIND =
      new CdReadWriteProperty(OlapBuilderParentChildSortDataView.class, "isDesOrder");

  @XmlElement(name = "parentColumn", required = true)
  private OlapBuilderDataColumnRef parentColRef;

  @XmlElement(name = "childColumn", required = true)
  private OlapBuilderDataColumnRef childColRef;

  @XmlElement(name = "missingParentId", required = false)
  private String missingParentId;

  @XmlElement(name = "isDesOrder", required = false)
  private boolean isDesOrder; // if true, order in descending


  // resolved reference
  @XmlTransient
  private IOlapBuilderDataColumnDef parentColumnDef;

  /**
   * Like parentColumnDef, this is null until solveDirectReferencesColumns runs.
   */
  @XmlTransient
  private IOlapBuilderDataColumnDef childColumnDef;

  /**
   * JAXB needs a no-argument constructor to unmarshal the view, even though no code calls it
   * directly.
   */
  @SuppressWarnings("unused")
  private OlapBuilderParentChildSortDataView() {
  }

  public OlapBuilderParentChildSortDataView(OlapBuilderSortDataView sortDataView) {
    super(sortDataView);

    // null is passed as the fallback for an absent position, so a sort view with fewer than two
    // sort columns leaves a reference null; doSetupSelectedColumns later rejects a null reference
    // with an error.
    this.childColRef = CdCollections.getSafe(sortDataView.getSortColRefs(), 0, null);
    this.parentColRef = CdCollections.getSafe(sortDataView.getSortColRefs(), 1, null);

    this.missingParentId = sortDataView.getMissingParentId();
    this.isDesOrder = sortDataView.getDesOrder();
  }

  public OlapBuilderDataColumnRef getParentColRef() {
    return parentColRef;
  }

  public OlapBuilderDataColumnRef getChildColRef() {
    return childColRef;
  }

  @Override
  public @Nullable String getHelpUrl() {
    return "etl_sort";
  }

  @Override
  public UxBuilderDataViewTypeGroupId getUxGroupId() {
    return UxBuilderDataViewTypeGroupId.dvTypeGroupClassic;
  }

  public boolean getDesOrder() {
    return this.isDesOrder;
  }

  public String getMissingParentId() {
    return missingParentId;
  }

  @Override
  protected OlapBuilderParentChildSortDataViewLogic createLogic() {
    return new OlapBuilderParentChildSortDataViewLogic(this);
  }

  @Override
  public OlapBuilderSchedulingPolicy schedulingPolicy() {
    return null;
  }

  @Override
  public String getInternalFriendlyTypeName() {
    StringBuilder sb = new StringBuilder();
    // underlying can still be null here, and the placeholder keeps the name printable; for
    // example, an underlying table named "sales" gives "Sort View ( sales )".
    if (underlying != null) {
      sb.append(underlying.getName());
    } else {
      sb.append("<null>");
    }
    return "Sort View ( " + sb.toString() +" )";
  }

  @Override
  public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderParentChildSortDataView> getValidator() {
    // The validator keeps the definitions as they are when this method is called, so it must be
    // built after column references are solved.
    return new OlapBuilderParentChildSortDataViewValidator(childColumnDef, parentColumnDef);
  }

  @Override
  public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver) {
    super.solveDirectReferences(referenceSolver);

    // This drops definitions left from an earlier resolution; they are filled again only in the
    // column phase that follows.
    parentColumnDef = null;
    childColumnDef = null;
  }

  @Override
  public void solveDirectReferencesColumns(OlapBuilderReferenceSolver referenceSolver) {
    super.solveDirectReferencesColumns(referenceSolver);

    // Both references are resolved against the single underlying table, not against the columns
    // selected from it.
    parentColumnDef = referenceSolver.getColumn(underlying, parentColRef);
    childColumnDef = referenceSolver.getColumn(underlying, childColRef);
  }
}
