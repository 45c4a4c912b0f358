/*
 * Holds the aggregate functions a group-by column can use, plus one Aggregator class per function.
 * Each Aggregator instance accumulates values for one group and reports its result through
 * value(). The enum maps each function to its aggregator, its output column name and its output
 * type.
 */
package rallemex.iccube.builder.model.impl.view.groupby;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdSortedList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class Aggregators {

  public enum AggregateFunction {
    DEFAULT,
    SUM,
    SUM_INT,
    AVG,
    COUNT,
    ARRAY,
    DISTINCT,
    MIN,
    MAX,
    FIRST,
    LAST,
    ;

    /**
     * DEFAULT builds the same double sum as SUM, matching the DOUBLE that getType reports for it.
     */
    Aggregator build() {
      switch (this) {
        case SUM_INT:
          return new SumInteger();
        case DEFAULT:
        case SUM:
          return new Sum();
        case AVG:
          return new Avg();
        case COUNT:
          return new Count();
        case ARRAY:
          return new Array();
        case DISTINCT:
          return new Distinct();
        case MIN:
          return new Min();
        case MAX:
          return new Max();
        case FIRST:
          return new First();
        case LAST:
          return new Last();
      }

      // Reached only if a constant is added to the enum without a case above.
      throw new CdShouldNotBeHereProgrammingException("Unknown aggregation " + name());
    }

    /**
     * FIRST keeps the column name. Every other function wraps it, so SUM on amount gives
     * "SUM(amount)".
     */
    public String nameForColumn(final String columnName) {
      if (this == FIRST) return columnName;
      return name() + "(" + columnName + ")";
    }

    /**
     * The sum, average and count functions fix their own output type. The others return values of
     * the input type, so they keep it.
     */
    public OlapBuilderInputType getType(final OlapBuilderInputType type) {
      switch (this) {
        case DEFAULT:
        case SUM:
        case AVG:
          return OlapBuilderInputType.DOUBLE;
        case SUM_INT:
          return OlapBuilderInputType.INTEGER;
        case COUNT:
          return OlapBuilderInputType.INTEGER;
        case ARRAY:
        case DISTINCT:
        case MIN:
        case MAX:
        case FIRST:
        case LAST:
          return type;
      }

      throw new CdShouldNotBeHereProgrammingException("Unknown aggregation " + name());
    }

    /**
     * These two produce a CdComparableArray of values instead of a single value.
     */
    public boolean isArray() {
      return (this == DISTINCT || this == ARRAY);
    }
  }

  static class Min implements Aggregator {

    Comparable val;

    @Override
    public void _aggregateNotNull(@NotNull final Comparable value) {
      // On a tie, compareTo returns 0 and the incoming value replaces the kept one. For 3 then 1
      // the result is 1.
      val = (val == null ? value : (val.compareTo(value) < 0 ? val : value));
    }

    @Override
    public Comparable value() {
      return val;
    }
  }

  static class Max implements Aggregator {

    Comparable val;

    @Override
    public void _aggregateNotNull(@NotNull Comparable value) {
      // As in Min, a tie keeps the incoming value. For 3 then 7 the result is 7.
      val = (val == null ? value : (val.compareTo(value) > 0 ? val : value));
    }

    @Override
    public Comparable value() {
      return val;
    }
  }

  static class First implements Aggregator {

    Comparable val;

    @Override
    public void _aggregateNotNull(@NotNull Comparable value) {
      // Keeps the first non-null value seen and ignores later ones.
      val = (val == null ? value : val);
    }

    @Override
    public Comparable value() {
      return val;
    }
  }

  static class Last implements Aggregator {

    Comparable val;

    @Override
    public void _aggregateNotNull(@NotNull Comparable value) {
      // Both branches take the incoming value, so the last non-null value wins.
      val = (val == null ? value : value);
    }

    @Override
    public Comparable value() {
      return val;
    }
  }

  static class Count implements Aggregator {

    /**
     * Counts non-null items. An array value counts each non-null element, so [a, b] adds 2.
     */
    int count;

    @Override
    public void _aggregateNotNull(final @NotNull Comparable value) {
      count++;
    }

    @Override
    public Comparable value() {
      return count;
    }
  }

  abstract static class Numerical implements Aggregator {

    @Override
    public void _aggregateNotNull(final @NotNull Comparable value) {
      // Values that are not numbers, such as strings, are skipped without error.
      if (value instanceof Number) {
        aggregateDouble(((Number) value).doubleValue());
      }
    }

    abstract void aggregateDouble(double number);
  }

  static class Sum extends Numerical {

    Double sum;

    @Override
    public void aggregateDouble(final double number) {
      // Null until the first number arrives, so a group with no numbers yields null rather than 0.
      sum = (sum == null ? number : sum + number);
    }

    @Override
    public Comparable value() {
      return sum;
    }
  }

  static class SumInteger implements Aggregator {

    Integer sum;

    @Override
    public void _aggregateNotNull(final @NotNull Comparable value) {
      if (value instanceof Number) {
        // intValue truncates, so 2.7 adds 2. Overflow wraps as normal int arithmetic.
        final int number = ((Number) value).intValue();
        sum = (sum == null ? number : sum + number);
      }
    }

    @Override
    public Comparable value() {
      return sum;
    }
  }

  static class Avg extends Sum {

    int count;

    @Override
    public void aggregateDouble(final double number) {
      super.aggregateDouble(number);
      count++;
    }

    @Override
    public Comparable value() {
      // The sum and count move together in aggregateDouble. For 2 and 4 the sum is 6.0 and the
      // count 2, giving 3.0. With no numbers the result is null.
      return count == 0 ? null : sum / count;
    }
  }

  static class Distinct implements Aggregator {

    /**
     * Kept in natural order, and addIfMissing drops repeats. Values b, a, b yield [a, b].
     */
    CdSortedList<Comparable> unique = new CdSortedList<Comparable>(Comparator.naturalOrder());

    @Override
    public void _aggregateNotNull(@NotNull Comparable value) {
      unique.addIfMissing(value);
    }

    @Override
    public Comparable value() {
      return unique.isEmpty() ? null : new CdComparableArray(unique);
    }
  }

  static class Array implements Aggregator {

    /**
     * Keeps duplicates in arrival order.
     */
    List<Comparable> values = new ArrayList<>();

    @Override
    public void _aggregateNotNull(@NotNull Comparable value) {
      values.add(value);
    }

    @Override
    public Comparable value() {
      // An empty group yields null rather than an empty array.
      return values.isEmpty() ? null : new CdComparableArray(values);
    }
  }

}
