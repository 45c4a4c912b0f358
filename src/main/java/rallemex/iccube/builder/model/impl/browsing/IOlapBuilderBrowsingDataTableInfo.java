/*
 * Contract for an object that follows a table browse: it matches its table, receives browsed rows,
 * reports completion and states a row limit.
 */
package rallemex.iccube.builder.model.impl.browsing;

import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTableRow;

public interface IOlapBuilderBrowsingDataTableInfo {
    boolean isAttachedTo(final IOlapBuilderTabularDataDef tabularData);

    void onRowBrowsed(final OlapBuilderBaseDataTableRow row);

    boolean isDone();

    int getMaxRowCount();
}
