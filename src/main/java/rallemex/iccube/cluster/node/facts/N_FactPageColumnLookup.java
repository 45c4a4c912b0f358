/*
 * Indexes a fact page's measures by two keys, measure name and facts column name, each mapped to
 * the measure's column index. It also keeps the page's column array, so an index can be turned
 * into its column. The get methods throw with the page name when a name is unknown, and the exists
 * methods let callers test first.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.HashMap;
import java.util.Map;

public class N_FactPageColumnLookup {
    private final OlapScalarEntityFactColumn[] columns;
    private final Map<String, Integer> factColumnToColIdx = new HashMap<>();
    private final Map<String, Integer> measureNameToColIdx = new HashMap<>();
    private final String factPageName;

    public N_FactPageColumnLookup(N_FactPage factPage) {
        columns = factPage.getAllColumns();
        factPageName = factPage.getName();
        // Several measures on one facts column map to the same index. If two measures share a name
        // or a column name, the later one in the list overwrites the earlier.
        factPage.getMeasureGroupDef().getMeasures().forEach(measureDef -> {
            int columnIdx = measureDef.getFactsColumnIndex();
            String name = measureDef.getName();
            String factsColumnName = measureDef.getFactsColumnName();
            measureNameToColIdx.put(name, columnIdx);
            factColumnToColIdx.put(factsColumnName, columnIdx);
        });
    }

    public int getFromColumnName(String columnName) {
        if (!columnNameExists(columnName)) {
            throw new RuntimeException("Missing column [" + columnName + "] in fact " + factPageName);
        }
        return factColumnToColIdx.get(columnName);
    }

    public boolean columnNameExists(String columnName) {
        return factColumnToColIdx.containsKey(columnName);
    }

    public int getFromMeasureName(String measureName) {
        if (!measureNameExists(measureName)) {
            throw new RuntimeException("Missing measure [" + measureName + "] in fact " + factPageName);
        }
        return measureNameToColIdx.get(measureName);
    }

    public boolean measureNameExists(String measureName) {
        return measureNameToColIdx.containsKey(measureName);
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public OlapScalarEntityFactColumn[] getAllColumns() {
        return columns;
    }

    /**
     * A null index is rejected with the array's own exception type, rather than failing when it is
     * unboxed.
     */
    public OlapScalarEntityFactColumn getColumn(Integer coldIdx) {
        if (coldIdx == null) {
            throw new ArrayIndexOutOfBoundsException("null index");
        }
        return columns[coldIdx];
    }
}
