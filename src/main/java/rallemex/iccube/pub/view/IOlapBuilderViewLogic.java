/*
 * Callbacks a view builder invokes with cached tables keyed by string, a main table definition and
 * read-only rows, plus a completion hook. The defaults ask for synchronized row handling and
 * accept every cached row.
 */
package rallemex.iccube.pub.view;

import java.util.Map;

public interface IOlapBuilderViewLogic {
    void onInitMainTable(Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable);

    boolean onNewRow(IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables, IOlapDataTableDef mainTable, IOlapReadOnlyDataRow row);

    void onProcessingCompleted(IOlapViewContext context, Map<String, IOlapCachedTable> cachedTables);

    default boolean synchronizeOnRow() { return true; }

    default boolean onNewCachedRow(IOlapDataTableDef mainTable, IOlapReadOnlyDataRow row) {return true;}

}
