/*
 * Bridge map for definitions with several key columns. The key columns of a row form one composite
 * CdMultiColumnValue key, which is associated with the row's value-column data. Lookups accept
 * only such composite keys and return either the single stored value or the whole list. commitDiff
 * merges another map of this kind into this one, and restore rebuilds an instance from a stream.
 */
package rallemex.iccube.builder.model.builders.bridge;

import rallemex.common.collection.CdComparableList;
import rallemex.common.collection.CdMultiColumnValue;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactSolveRowError;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.cluster.master.backup.restore.M_RestoreContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

class OlapSingleBridgeMultipleKeyMap extends OlapSingleBridgeBaseMap<CdMultiColumnValue> {
    public OlapSingleBridgeMultipleKeyMap(OlapSingleBridgeDef definition) {
        super(definition);
    }

    public OlapSingleBridgeMultipleKeyMap(OlapSingleBridgeDef definition, Map<CdMultiColumnValue, CdComparableList> map) {
        super(definition, map);
    }

    @Override
    protected void doAddRow(final IOlapBuilderTableRow row, List<IOlapBuilderDataColumnDef> keyCols, List<IOlapBuilderDataColumnDef> valCols) {
        // The cast relies on a multi-column read returning a CdMultiColumnValue; any other return
        // type throws ClassCastException here.
        CdMultiColumnValue key = (CdMultiColumnValue) row.getJavaNativeDataValues(keyCols);
        Comparable value = row.getJavaNativeDataValues(valCols);
        addKeyVal(key, value);
    }

    @Override
    public Comparable getValues(final OlapDimension dimension, final Comparable key, final boolean useUnknownMembers) throws OlapBuilderFactSolveRowError {
        // A null key resolves to null instead of raising a missing-key error.
        if (key == null) {
            return null;
        }

        if (key instanceof CdMultiColumnValue multiKey) {
            CdComparableList<?> values = map.get(multiKey);
            if (values == null) {
                return logErrorOnMissingKey(dimension, key, useUnknownMembers);
            }
            // A one-element list is unwrapped: [v] returns v, while [v, w] returns the list
            // itself.
            return values.size() == 1 ? (Comparable) values.get(0) : values;
        }
        // Any key that is not composite is rejected with CdShouldNotBeHereProgrammingException.
        throw new CdShouldNotBeHereProgrammingException(key.getClass().getName());
    }

    @Override
    void commitDiff(final OlapSingleBridgeBaseMap<CdMultiColumnValue> diff) {
        // Each entry of the diff is added with its whole value list through addKeyVal, the same
        // path row insertion uses.
        for (Map.Entry<CdMultiColumnValue, CdComparableList> entry : diff.map.entrySet()) {
            CdMultiColumnValue key = entry.getKey();
            CdComparableList value = entry.getValue();
            addKeyVal(key, value);
        }
    }

    public static OlapSingleBridgeBaseMap restore(final M_RestoreContext context, final DataInputStream in, final OlapSingleBridgeDef definition) throws IOException {
        Map<CdMultiColumnValue, CdComparableList> map = restoreMap(context, in);
        return new OlapSingleBridgeMultipleKeyMap(definition, map);
    }
}
