/*
 * List-backed tuple set. The list is wrapped as given, and asFiltered returns a new set that holds
 * only the positions the reducer keeps.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.collection.olapiterator.fastcj.CjBitmapHelper;

import java.util.ArrayList;
import java.util.List;

public class S_FactTuplesDef_ implements S_FactTuplesDef {
    private final List<? extends S_FactTupleDef> tuples;

    public S_FactTuplesDef_(List<? extends S_FactTupleDef> tuples) {
        this.tuples = tuples;
    }

    @Override
    public int size() {
        return tuples.size();
    }

    @Override
    public S_FactTupleDef get(int index) {
        return tuples.get(index);
    }
    @Override
    public S_FactTuplesDef asFiltered(CjBitmapHelper.CjTupleListReducer listFilter) {
        // A null filter, or a filter that keeps as many positions as there are tuples, returns
        // this same instance and builds no new list.
        if(listFilter == null)
            return this;
        else {
            int cardinality = (int) listFilter.cardinality();
            if(cardinality == tuples.size())
                return this;
            List<S_FactTupleDef> ntuples = new ArrayList<>(cardinality);
            // Tuples are copied in the order the reducer hands out their positions.
            listFilter.forEach(i-> {
                ntuples.add(tuples.get(i));
            });
            return new S_FactTuplesDef_(ntuples);
        }
    }
}
