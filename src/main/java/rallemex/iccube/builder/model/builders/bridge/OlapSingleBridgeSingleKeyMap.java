/*
 * Bridge map for definitions with exactly one key column. The key read from that column is
 * associated with the row's value-column data, and a key that is itself a list spreads the same
 * value over each of its elements. Lookups accept a plain key or a list of keys and gather the
 * values found for each. commitDiff merges another map, and restore rebuilds one from a stream.
 */
package rallemex.iccube.builder.model.builders.bridge;

import rallemex.common.collection.CdComparableList;
import rallemex.common.collection.CdIComparableList;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactSolveRowError;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.cluster.master.backup.restore.M_RestoreContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

class OlapSingleBridgeSingleKeyMap extends OlapSingleBridgeBaseMap<Object> {
    public OlapSingleBridgeSingleKeyMap(final OlapSingleBridgeDef definition) {
        super(definition);
    }

    public OlapSingleBridgeSingleKeyMap(final OlapSingleBridgeDef definition, Map<Object, CdComparableList> map) {
        super(definition, map);
    }

    @Override
    protected void doAddRow(final IOlapBuilderTableRow row, List<IOlapBuilderDataColumnDef> keyCols, List<IOlapBuilderDataColumnDef> valCols) {
        // Only the first key column is read; createMap picks this class when there is exactly one
        // key column.
        Comparable key = row.getJavaNativeDataValue(keyCols.get(0));
        Comparable value = row.getJavaNativeDataValues(valCols);

        // A list-valued key maps every element to the same value: key [a, b] with value v adds a
        // to v and b to v, and an empty list adds nothing.
        if (key instanceof CdIComparableList fromValArr) {
            for (int i = 0; i < fromValArr.size(); i++) {
                addKeyVal(fromValArr.get(i), value);
            }
        } else {
            addKeyVal(key, value);
        }
    }

    @Override
    public Comparable getValues(final OlapDimension dimension, final Comparable key, final boolean useUnknownMembers) throws OlapBuilderFactSolveRowError {
        if (key == null) {
            return null;
        }

        CdComparableList<?> values;
        // For a list of keys, each element's values are appended in order, and elements with no
        // entry are skipped; with a mapped to [x] and b to [y, z], keys [a, c] give [x] and keys
        // [a, b] give [x, y, z].
        if (key instanceof CdIComparableList keys) {
            values = new CdComparableList(keys.size());
            for (int i = 0; i < keys.size(); i++) {
                CdComparableList val = map.get(keys.get(i));
                if (val != null) {
                    values.addAll(val);
                }
            }
        } else {
            values = map.get(key);
        }

        // A list key with no matching element produces an empty list, which is treated the same as
        // an absent key.
        if (values == null || values.isEmpty()) {
            return logErrorOnMissingKey(dimension, key, useUnknownMembers);
        }
        // A single result is unwrapped, so keys [a, c] above return x rather than [x].
        return values.size() == 1 ? (Comparable) values.get(0) : values;
    }

    @Override
    void commitDiff(final OlapSingleBridgeBaseMap<Object> diff) {
        for (Map.Entry<Object, CdComparableList> entry : diff.map.entrySet()) {
            Object key = entry.getKey();
            CdComparableList value = entry.getValue();
            addKeyVal(key, value);
        }
    }

    public static OlapSingleBridgeBaseMap restore(final M_RestoreContext context, final DataInputStream in, final OlapSingleBridgeDef definition) throws IOException {
        Map<Object, CdComparableList> map = restoreMap(context, in);
        return new OlapSingleBridgeSingleKeyMap(definition, map);
    }
}
