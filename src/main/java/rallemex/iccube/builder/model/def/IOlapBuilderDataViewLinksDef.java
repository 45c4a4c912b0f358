package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.model.builders.bridge.OlapBridgeDef;
import rallemex.iccube.builder.model.impl.OlapBuilderBridgeRef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Link of facts to a dimension: the fact columns (from) bound to the dimension columns (to), or
 * a chain of bridge tables.
 */
public interface IOlapBuilderDataViewLinksDef {

  /**
   * True when a mapped link has no column on either side.
   */
  boolean isEmpty();

  /**
   * The type tells which of the column lists or bridges below apply.
   */
  OlapBuilderDataViewLinksType getType();

  boolean isOldType();

  List<String> getFromLevelNames();

  /**
   * The references as saved; getFromColumns and getToColumns below give the columns they stand
   * for.
   */
  List<OlapBuilderDataColumnRef> getFromColumnsRef();

  List<OlapBuilderDataColumnRef> getToColumnsRef();

  List<IOlapBuilderDataColumnDef> getFromColumns();

  List<IOlapBuilderDataColumnDef> getToColumns();

  /**
   * Columns bound to the dimension: the to-columns, or the from-columns for a bridge.
   */
  List<IOlapBuilderDataColumnDef> getDimensionBindingColumn();

  void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef fromDataTable, IOlapBuilderTabularDataDef toDataTable);

  /**
   * When false, buildBridge returns null.
   */
  boolean isBridge();

  /**
   * Null when this link is not a bridge.
   */
  @Nullable OlapBridgeDef buildBridge();

  /**
   * References to the bridge tables of the chain.
   */
  List<OlapBuilderBridgeRef> getBridgesRef();
}
