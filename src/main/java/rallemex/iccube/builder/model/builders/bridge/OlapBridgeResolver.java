/*
 * Chains several single-bridge maps so a key is translated by each map in turn, with shortcuts
 * when there is only one map.
 */
package rallemex.iccube.builder.model.builders.bridge;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdComparableList;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderFactSolveRowError;
import rallemex.iccube.olap.entity.dimension.OlapDimension;

import java.util.List;
import java.util.Map;

public class OlapBridgeResolver implements IOlapBridgeResolver {
    private List<OlapSingleBridgeBaseMap> maps;

    public OlapBridgeResolver(List<OlapSingleBridgeBaseMap> maps) {
        this.maps = maps;
    }

    /**
     * Each map's output is the next map's input: key k gives v1 from the first map, then v1 gives
     * v2 from the second, and v2 is returned.
     */
    @Override
    public Comparable getValues(OlapDimension dimension, Comparable key, boolean useUnknownMembers)
            throws OlapBuilderFactSolveRowError {
        Comparable newKey = key;
        for (int ii = 0; ii < maps.size(); ii++) {
            OlapSingleBridgeBaseMap bridgeBaseMap = maps.get(ii);
            newKey = bridgeBaseMap.getValues(dimension, newKey, useUnknownMembers);
        }
        return newKey;
    }

    public Map<Object, CdComparableList> _map4Test() {
        return CdCollections.first(maps)._map4Test();
    }

    /**
     * With a single map the caller uses it directly instead of this loop.
     */
    public IOlapBridgeResolver getForFacts() {
        if (maps.size() == 1) {
            return maps.get(0);
        }

        return this;
    }

    /**
     * True only for one map holding more keys than the dimension size, e.g. 1000 bridge keys
     * against 200 members.
     */
    public boolean canUseDimKeyForFactCache(int dimSize) {
        if (maps.size() > 1) {
            return false;
        }

        OlapSingleBridgeBaseMap singleBridgeBaseMap = maps.get(0);
        return singleBridgeBaseMap.getKeySize() > dimSize;
    }
}
