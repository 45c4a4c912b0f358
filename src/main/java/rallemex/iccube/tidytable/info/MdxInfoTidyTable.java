/*
 * Builds a one-row status table from three finished columns: the type text, the details text and
 * an on-error flag. The row count and row-limit fields are fixed at one row, a limit of ten and
 * the limit not reached.
 */
package rallemex.iccube.tidytable.info;

import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;

import java.util.ArrayList;
import java.util.List;

public class MdxInfoTidyTable {

    private final TidyTableClassID classID = TidyTableClassID.MDX_INFO_TABLE;
    private final List<MdxInfoTidyTableColumn> columns = new ArrayList<>();
    private final int rowCount = 1;
    private final int tidyMaxRowCount = 10;
    private final boolean tidyMaxRowCountReached = false;

    public MdxInfoTidyTable(String type, String details, boolean error) {
        columns.add(MdxInfoTidyTableColumn.create("type", type));
        columns.add(MdxInfoTidyTableColumn.create("details", details));
        columns.add(MdxInfoTidyTableColumn.create("on-error", error));
    }
}
