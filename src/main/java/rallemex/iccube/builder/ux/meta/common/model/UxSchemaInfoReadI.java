/*
 * Read access to schema information, looked up by table id: dimension names, column definitions,
 * the table or view and its UUID, and a crunch that returns a pair of schema-script and flat
 * reports.
 */
package rallemex.iccube.builder.ux.meta.common.model;

import rallemex.common.collection.CdPair;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder2.cruncher.UxCruncherFlatReport;
import rallemex.iccube.builder2.cruncher.UxCruncherSchemaScriptReport;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface UxSchemaInfoReadI {
  Set<String> getDimensionNames();

  @Nullable
  default IOlapBuilderDataColumnDef getColumnDef(String tableId, OlapBuilderDataColumnRef columnRef) {
    // A null reference short-circuits to null; otherwise the lookup goes through the column's
    // name, so implementers only provide the string overload.
    return columnRef == null ? null : getColumnDef(tableId, columnRef.getName());
  }

  @Nullable
  IOlapBuilderDataColumnDef getColumnDef(String tableId, String columnName);

  String getTableOrViewUUID(String tableId);

  IOlapBuilderTabularDataDef getTableOrView(String tableId);

  /**
   * Both reports come back together in one pair; the meaning of mode is left to the implementer.
   */
  CdPair<UxCruncherSchemaScriptReport, UxCruncherFlatReport> crunchTableOrView(String tableId, int mode);
}
