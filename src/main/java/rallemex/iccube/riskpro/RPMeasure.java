/*
 * Measure description: name, caption, column, folder, and flags for aggregation and fact-table
 * storage.
 */
package rallemex.iccube.riskpro;

public class RPMeasure {
    String name;
    String caption;
    String columnName;
    String folder;
    boolean aggregable;
    boolean storedOnFactTable;

    @Override
    public String toString() {
        return name;
    }

}
