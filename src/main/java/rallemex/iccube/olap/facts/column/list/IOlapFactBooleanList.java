package rallemex.iccube.olap.facts.column.list;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;

/**
 * Unlike the bool list, this list can hold nulls alongside true and false.
 */
@SuppressWarnings({"SameParameterValue", "BooleanConstructorCall", "BooleanMethodIsAlwaysInverted"})
public interface IOlapFactBooleanList extends IOlapFactList {

  boolean getQuick(int i);

  // Null is tracked apart from the value, so check this before trusting getQuick.
  boolean isNull(int i);

  void add(boolean value);

  void addNull();

  void setQuick(int i, boolean value);

  /**
   * Lookup in list start on 'from'.
   *
   * @param value value to find
   * @param from  position to start lookup
   * @return index or -1 if not found
   */
  int lookup(Boolean value, int from);

  void setQuickNull(int i);

  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  void setNewNull(int i);

  @CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
  void setNew(int i, Boolean value);

}
