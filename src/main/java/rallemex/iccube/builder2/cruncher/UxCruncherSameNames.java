/*
 * Pairs two data tables with one column definition from each. The four references are set once by
 * the constructor and kept in final fields.
 */
package rallemex.iccube.builder2.cruncher;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.table.OlapBuilderBaseDataTable;

public class UxCruncherSameNames {
    private final OlapBuilderBaseDataTable table1;
    private final OlapBuilderBaseDataTable table2;
    private final IOlapBuilderDataColumnDef col1;
    private final IOlapBuilderDataColumnDef col2;

    public UxCruncherSameNames(OlapBuilderBaseDataTable table1, OlapBuilderBaseDataTable table2, IOlapBuilderDataColumnDef col1, IOlapBuilderDataColumnDef col2) {
        this.table1 = table1;
        this.table2 = table2;
        this.col1 = col1;
        this.col2 = col2;
    }
}
