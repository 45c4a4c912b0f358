/*
 * Counts how often each distinct value appears in a column, and reports either that every value
 * was unique or which values are most frequent. Values are fed one at a time through analyse, and
 * report reads the accumulated counts. Null is counted as a value of its own.
 */
package rallemex.iccube.builder2.cruncher;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;

public class UxCruncherColValues implements IUxCruncherColumn {

  private final OlapBuilderInputType originalType;
  private final int stopAfter;
  /**
   * Maps each distinct value, possibly null, to its number of occurrences.
   */
  private Map<Comparable, MutableInt> values;
  private int count;
  private int countNull;

  public UxCruncherColValues(OlapBuilderInputType originalType, int stopAfter) {
    this.originalType = originalType;
    this.stopAfter = stopAfter;
    values = new HashMap<>();
  }

  @Override
  public boolean analyse(Comparable newValue) {
    // The field this.count counts all values; the local count below is the counter for one value.
    this.count++;
    MutableInt count = values.computeIfAbsent(newValue, val -> new MutableInt(0));
    count.increment();
    // A stopAfter of -1 never stops. With stopAfter 3, the first two values return true and the
    // third returns false.
    return stopAfter == -1 || this.count < stopAfter;
  }

  @Override
  public String report() {
    if (values.isEmpty()) {
      return "No values analysed";
    }
    // When the total equals the number of distinct keys, no value occurred twice, so the column is
    // reported as an ID candidate. Its values are joined with up to 20 shown.
    if (count == values.size()) {
      StringBuilder report = new StringBuilder("The column analysed " + count + " values that are unique (ID candidate)\n");
      report.append(" (");
      CdStringUtils.join(report, values.keySet(), ",", "...", 20);
      return report.append(")").toString();
    }
    Comparable[] keys = values.keySet().toArray(new Comparable[0]);
    // The keys are sorted by descending occurrence count.
    Arrays.parallelSort(keys, Comparator.comparingInt(o -> -values.get(o).intValue()));
    StringBuilder report = new StringBuilder("The column analysed " + count + " values that result in " + values.size() + " unique values\n");
    report.append(" (");
    // At most the ten most frequent values are listed. A count suffix appears only for values seen
    // more than once, so a, a, b gives "a - 2t, b".
    for (int i = 0; i < 10 && i < keys.length; i++) {
      var key = keys[i];
      if (i != 0) {
        report.append(", ");
      }
      report.append(key);
      if (values.get(key).intValue() != 1) {
        report.append(" - ").append(values.get(key)).append("t");
      }
    }
    report.append(")");
    return report.toString();
  }

}
