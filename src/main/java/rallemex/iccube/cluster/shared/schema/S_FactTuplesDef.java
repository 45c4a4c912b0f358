/*
 * Indexed list of fact tuple definitions that a reducer can narrow down. isMemberMeasureList looks
 * only at the first tuple, so it needs a non-empty list.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;

public interface S_FactTuplesDef {
    int size();
    S_FactTupleDef get(int index);

    S_FactTuplesDef asFiltered(CjBitmapHelper.CjTupleListReducer listFilter);

    default boolean isMemberMeasureList() {
        S_FactTupleDef tupleDef = get(0);
        return tupleDef.getMemberCount() == 1 && tupleDef.isMeasure();
    }
}
