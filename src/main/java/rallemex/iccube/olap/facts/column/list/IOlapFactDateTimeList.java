/*
 * Joda LocalDateTime list that also reads each entry as a long.
 */
package rallemex.iccube.olap.facts.column.list;

import org.joda.time.LocalDateTime;

public interface IOlapFactDateTimeList extends IOlapFactComparableList<LocalDateTime> {

  long getQuickDateTimeMillis(int i);

}
