/*
 * Joda LocalDate list that also reads each entry as an int.
 */
package rallemex.iccube.olap.facts.column.list;

import org.joda.time.LocalDate;

public interface IOlapFactDateList extends IOlapFactComparableList<LocalDate> {

  int getQuickDateMillis(int i);

}
