package rallemex.iccube.builder.model.def;

import rallemex.common.bean.IEmptyable;
import rallemex.iccube.builder.model.status.OlapBuilderDataColumnRefreshStatus;
import rallemex.iccube.builder.type.OlapBuilderColumnDecorationType;
import rallemex.iccube.contextual.IOlapContextual;
import rallemex.iccube.pub.view.IOlapColumnDef;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

/**
 * Column of a data table or view: its name, its input type and the value standing for a missing
 * one; validated under its table.
 */
public interface IOlapBuilderDataColumnDef extends IOlapColumnDef, IOlapBuilderNamedDef, IOlapContextual, IEmptyable<IOlapBuilderDataColumnDef>, IOlapBuilderValidationEnabled<IOlapBuilderDataTableDef<?>, IOlapBuilderDataColumnDef> {

  /**
   * Orders columns by name, ignoring case, as shown in the UX.
   */
  Comparator<IOlapBuilderDataColumnDef> SORTED_COLUMNS = Comparator.comparing(IOlapBuilderDataColumnDef::getName, String.CASE_INSENSITIVE_ORDER);

  /**
   * Copy of this column for a view; a null name keeps the name of this column.
   */
  IOlapBuilderDataColumnDef duplicateForView(@Nullable String newName);

  /**
   * Null when the column has no decoration.
   */
  @Nullable OlapBuilderColumnDecorationType getDecorationType();

  /**
   * Text form of the value standing for a missing one; getNullObject converts it to the column
   * type.
   */
  @Nullable String getNullObjectAsString();

  /**
   * The null value converted to the column type; null when no null value is defined.
   */
  @Nullable Comparable getNullObject();

  /**
   * A column that is not selected is left out of the table select.
   */
  boolean isSelected();

  void setSelected(boolean selected);

  /**
   * Selected and not dropped by the reference solver as not used.
   */
  boolean isForTableSelect();

  /**
   * Once set, isForTableSelect is false even for a selected column.
   */
  void setCleanUpBySolver(boolean cleanUpBySolver);

  /**
   * True when a fact column can be linked to the given dimension column.
   */
  boolean isLinkedTo(IOlapBuilderDataColumnDef columnDef);

  void updateFrom(IOlapBuilderDataColumnDef other, OlapBuilderDataColumnRefreshStatus refreshStatus);

  void setIndex(int index);

  /**
   * Marks the column as holding arrays; this interface offers no way to clear the flag.
   */
  void setIsArray();

  int getJdbcIndex();

  void setJdbcIndex(int idx);
}
