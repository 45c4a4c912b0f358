/*
 * Predicate deciding whether a table row, read against its column definitions, is kept.
 */
package rallemex.iccube.builder.model.builders;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import java.util.List;

public interface IOlapBuilderTableFilter {

    boolean acceptRow(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow row);
}
