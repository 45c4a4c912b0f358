/*
 * Keeps an ordered list of row filters. A row passes only if every filter accepts it: evaluation
 * stops at the first rejection, and with no filters every row passes.
 */
package rallemex.iccube.builder.model.impl.table;

import rallemex.iccube.builder.model.builders.IOlapBuilderTableFilter;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;

import java.util.ArrayList;
import java.util.List;

public class OlapBuilderDataTableFilters {
    private final List<IOlapBuilderTableFilter> filters = new ArrayList<>();

    public boolean isEmpty() {
        return filters.isEmpty();
    }

    public void addFilter(IOlapBuilderTableFilter filter) {
        // Null is rejected when added, so acceptRow never calls a null filter.
        if (filter == null) {
            throw new RuntimeException("internal error: inconsistent table filters usage");
        }
        this.filters.add(filter);
    }

    public void clearAllFilters() {
        this.filters.clear();
    }

    public boolean acceptRow(List<IOlapBuilderDataColumnDef> columns, IOlapBuilderTableRow data) {
        for (IOlapBuilderTableFilter filter : filters) {
            if (!filter.acceptRow(columns, data)) {
                return false;
            }
        }
        return true;
    }
}
