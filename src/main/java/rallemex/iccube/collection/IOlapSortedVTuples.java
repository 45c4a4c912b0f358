/*
 * Gathers tuples with an optional scalar value and an integer position, plus valueless entries
 * through addEmpty, and returns them as a tuple set.
 */
package rallemex.iccube.collection;

import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import org.jetbrains.annotations.Nullable;

public interface IOlapSortedVTuples<T extends OlapScalarEntity> {
    void add(OlapTuple tuple, @Nullable T entity, int pos);

    void addEmpty(OlapTuple tuple, int pos);

    OlapTupleSet<OlapTuple> asSet();
}
