/*
 * Declares a list of primitive booleans, with no null support, offering appends, indexed reads and
 * writes, and a default lookup built only on getQuick and size.
 */
package rallemex.iccube.olap.facts.column.list;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;

@SuppressWarnings("SameParameterValue")
public interface IOlapFactBoolList extends IOlapFactList {

  boolean getQuick(int i);

  void add(boolean value);

  void setQuick(int i, boolean value);

  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  void setNew(int i, boolean value);

  /**
   * Scans forward from 'from' and returns the first matching index, else -1. For example,
   * [true,false,false] with lookup(false,0) gives 1; a from at or past size() gives -1 without
   * reading.
   */
  default int lookup(boolean value, int from) {
    for (int i = from; i < size(); i++) {
      if (getQuick(i) == value)
        return i;
    }

    return -1;
  }

}
