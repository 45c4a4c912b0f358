/*
 * Table of ITidyColumn columns reached by name, listed by name, or streamed as name-to-column
 * entries.
 */
package rallemex.iccube.pub.olap;

import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Stream;

public interface ITidyTable {

    int getColumnSize();

    ArrayList<String> getColumnNames();

    ITidyColumn getColumn(String colName);

    Stream<Map.Entry<String, ITidyColumn>> stream();
}
