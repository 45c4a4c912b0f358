/*
 * Dimension description: name, caption, column, type, and flags for aggregation, fact-table
 * storage and data table.
 */
package rallemex.iccube.riskpro;

public class RPDimension {
    String dimensionName;
    String caption;
    String columnName;
    String type;
    boolean aggregable;
    boolean storedOnFactTable;
    boolean dataTable;

    @Override
    public String toString() {
        return dimensionName;
    }
}
