/*
 * Declares a list of Comparable values whose elements may be null. It offers append, indexed get
 * and set, lookup from a start index, and a thread-safe setNew.
 */
package rallemex.iccube.olap.facts.column.list;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;

import org.jetbrains.annotations.Nullable;

public interface IOlapFactComparableList<TYPE extends Comparable> extends IOlapFactList {

  void add(@Nullable TYPE value);

  @Nullable
  TYPE getQuick(int i);

  /**
   * Unlike add and setQuick, lookup accepts any Comparable, not only TYPE.
   */
  int lookup(Comparable value, int from);

  void setQuick(int i, @Nullable TYPE value);

  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  void setNew(int i, @Nullable TYPE value);

}
