/*
 * Position of a cell, one index per axis, usable as a map key because equality and hash compare
 * the array content.
 */
package rallemex.iccube.olap.eval.result;

import java.util.Arrays;

public class OlapEvalResultSi {
  /**
   * The array is held as given, not copied; changing it after use as a map key would alter its
   * hash and lose the entry.
   */
  private final int[] Si;

  public OlapEvalResultSi(int[] Si) {
    super();
    this.Si = Si;
  }

  public int[] getSi() {
    return this.Si;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if ((o == null)
        || (getClass() != o.getClass())) {
      return false;
    }

    OlapEvalResultSi that = (OlapEvalResultSi) o;

    if (!Arrays.equals(this.Si, that.Si)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(this.Si);
  }

  @Override
  public String toString() {
    return Arrays.toString(this.Si);
  }
}
