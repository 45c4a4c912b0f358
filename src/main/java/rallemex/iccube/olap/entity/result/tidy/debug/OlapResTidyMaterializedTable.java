/*
 * Base of materialized tidy tables: keeps the class id name, row counts, paging flag, the query
 * map and optional sub-tables keyed by step number. Subclasses supply the columns and the cell
 * error.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.common.collection.CdStrPair;
import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class OlapResTidyMaterializedTable<COL extends OlapResTidyMaterializedTableColumn> {

    private final String classID;
    protected final int rowCount;
    protected final int tidyMaxRowCount;
    protected final boolean tidyMaxRowCountReached;
    private final boolean withPaging;
    /**
     * Stored as given, so addCacheProperty writes into the caller's map.
     */
    private final Map<String, Object> query;
    @Nullable
    private Map<Integer, OlapResTidyMaterializedTable<?>> steps;
    private long executionTimeMS;

    public OlapResTidyMaterializedTable(TidyTableClassID classID,
                                        Map<String, Object> query,
                                        int rowCount,
                                        int tidyMaxRowCount,
                                        boolean tidyMaxRowCountReached,
                                        boolean withPaging) {
        this.classID = classID.name();
        this.rowCount = rowCount;
        this.tidyMaxRowCount = tidyMaxRowCount;
        this.tidyMaxRowCountReached = tidyMaxRowCountReached;
        this.withPaging = withPaging;
        this.query = query;
    }

    /**
     * In this base it only forwards to the step tables; with no steps it does nothing.
     */
    public void setNaN() {
        if (steps != null) {
            for (var resTableStep : steps.values()) {
                resTableStep.setNaN();
            }
        }
    }

    public long getExecutionTimeMS() {
        return executionTimeMS;
    }

    public int getTidyMaxRowCount() {
        return tidyMaxRowCount;
    }

    public boolean isTidyMaxRowCountReached() {
        return tidyMaxRowCountReached;
    }

    public boolean isWithPaging() {
        return withPaging;
    }

    @Nullable
    public abstract OlapResMdxTidyMaterializedTableCellError getCellError();

    public abstract List<COL> getColumns();

    /**
     * The map is created on first use; adding the same step number again replaces the earlier
     * table.
     */
    public void addStep(int step, OlapResTidyMaterializedTable<? extends OlapResTidyMaterializedTableColumn> table) {
        if (steps == null) {
            steps = new HashMap<>();
        }
        steps.put(step, table);
    }

    public void addCacheProperty(String key, Object value) {
        query.put(key, value);
    }

    /**
     * Pairs are written in list order, so a later duplicate key overwrites an earlier one.
     */
    public void addCacheProperties(List<CdStrPair> properties) {
        for (CdStrPair info : properties) {
            this.addCacheProperty(info.fst, info.snd);
        }
    }
}
