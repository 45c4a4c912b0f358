/*
 * Pulls NaN and infinite doubles out of a column's value list, replacing each with null and
 * recording its position in one of three sets, so get can restore the original double by position.
 * The holder is created only when at least one such value is found, so a column with none gets
 * null. Sets are created lazily, so a non-null set always holds at least one position.
 */
package rallemex.iccube.olap.entity.result.tidy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class TidyTableColumnNaN {
  /**
   * Positions of NaN, positive infinity and negative infinity; each stays null until its first
   * position is added.
   */
  private Set<Integer> NaN;
  private Set<Integer> InfinityP;
  private Set<Integer> InfinityN;

  @Nullable
  public static TidyTableColumnNaN createNaN(ArrayList<Object> values) {
    TidyTableColumnNaN nan = null;

    // Only Double elements are checked and others are left untouched: [1.0, NaN, -Inf, "x"]
    // becomes [1.0, null, null, "x"] with NaN {1} and InfinityN {2}.
    for (int ii = 0; ii < values.size(); ii++) {
      var value = values.get(ii);
      if (value instanceof Double dd) {
        if (Double.isNaN(dd)) {
          values.set(ii, null);
          nan = setNaN(nan, ii);
        } else if (Double.isInfinite(dd)) {
          // The sign separates the two infinities.
          if (dd < 0.) {
            values.set(ii, null);
            nan = setInfinityN(nan, ii);
          } else {
            values.set(ii, null);
            nan = setInfinityP(nan, ii);
          }
        }
      }
    }

    if (nan != null) {
      nan.freeze();
    }

    return nan;
  }

  /**
   * Creates the holder on first use and returns it, so callers must keep the result: nan =
   * setNaN(nan, ii).
   */
  public static TidyTableColumnNaN setNaN(@Nullable TidyTableColumnNaN nan, int pos) {
    if (nan == null) {
      nan = new TidyTableColumnNaN();
    }
    nan.setNaN(pos);
    return nan;
  }

  public static TidyTableColumnNaN setInfinityP(@Nullable TidyTableColumnNaN nan, int pos) {
    if (nan == null) {
      nan = new TidyTableColumnNaN();
    }
    nan.setInfinityP(pos);
    return nan;
  }

  public static TidyTableColumnNaN setInfinityN(@Nullable TidyTableColumnNaN nan, int pos) {
    if (nan == null) {
      nan = new TidyTableColumnNaN();
    }
    nan.setInfinityN(pos);
    return nan;
  }

  private void setNaN(int pos) {
    if (NaN == null) {
      NaN = new HashSet<>();
    }
    NaN.add(pos);
  }

  private void setInfinityP(int pos) {
    if (InfinityP == null) {
      InfinityP = new HashSet<>();
    }
    InfinityP.add(pos);
  }

  private void setInfinityN(int pos) {
    if (InfinityN == null) {
      InfinityN = new HashSet<>();
    }
    InfinityN.add(pos);
  }

  @Nullable
  public Double get(int pos) {
    // Positions not recorded in any set give null, meaning the stored value is ordinary.
    if (NaN != null && NaN.contains(pos)) {
      return Double.NaN;
    } else if (InfinityP != null && InfinityP.contains(pos)) {
      return Double.POSITIVE_INFINITY;
    } else if (InfinityN != null && InfinityN.contains(pos)) {
      return Double.NEGATIVE_INFINITY;
    } else {
      return null;
    }
  }

  public void freeze() {
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Requires the exact same class, not a subclass.
    if (o == null || getClass() != o.getClass()) return false;

    TidyTableColumnNaN that = (TidyTableColumnNaN) o;
    // Two missing sets compare equal; a set is never empty once created, so null versus empty does
    // not arise.
    return Objects.equals(NaN, that.NaN) && Objects.equals(InfinityP, that.InfinityP) && Objects.equals(InfinityN, that.InfinityN);
  }
}
