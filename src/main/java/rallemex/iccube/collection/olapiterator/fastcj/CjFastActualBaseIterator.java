/*
 * Common contract for fast-crossjoin tuple iterators: reset, emptiness check, next and statistics
 * logging; doneForLog does nothing by default.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import org.apache.log4j.Logger;

interface CjFastActualBaseIterator
{
  void reset();

  boolean isEmpty();

  OlapTuple next();

  void logInfo(Logger logger, String infoSize);

  default void doneForLog()
  {}
}
