/*
 * Implementations normally override only _aggregateNotNull and value. aggregate unpacks array
 * items and drops nulls before any value reaches them.
 */
package rallemex.iccube.builder.model.impl.view.groupby;

import rallemex.common.collection.CdComparableArray;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Accumulates values and returns the aggregated result; array values are aggregated item by item.
 */
interface Aggregator {

  default void aggregate(final @Nullable Comparable value) {
    if (value instanceof CdComparableArray) {
      final CdComparableArray array = (CdComparableArray) value;

      for (int i = 0; i < array.size(); i++) {
        final Comparable comparable = array.get(i);
        _aggregate(comparable);
      }

    } else {
      _aggregate(value);
    }
  }

  default void _aggregate(final @Nullable Comparable value) {
    if (value != null) {
      _aggregateNotNull(value);
    }
  }

  /**
   * A no-op default, so an implementation that does not override it ignores every value.
   */
  default void _aggregateNotNull(final @NotNull Comparable value) {}

  @Nullable
  Comparable value();
}
