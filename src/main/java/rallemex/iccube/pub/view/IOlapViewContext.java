/*
 * Services a view context gives row callbacks: new or copied writable rows, emitting rows,
 * declaring output columns, and a log4j logger.
 */
package rallemex.iccube.pub.view;

import org.apache.log4j.Logger;

public interface IOlapViewContext {
    void fireRow(IOlapReadOnlyDataRow row);

    IOlapDataTableRow newRow();

    IOlapDataTableRow copyRow(IOlapReadOnlyDataRow row);

    void addColumn(String name, Class type, String tableType);

    void addColumn(String name, Class type, String tableType, boolean isArray);

    Logger getLogger();
}
