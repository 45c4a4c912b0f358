/*
 * Holds an ordered chain of single bridge definitions built from bridge references, decides
 * whether that chain is a simple lookup-table mapping, and exposes that mapping's table and
 * columns. Equality and hashing follow the chain, so two definitions built from the same
 * references in the same order match.
 */
package rallemex.iccube.builder.model.builders.bridge;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.impl.OlapBuilderBridgeRef;

import java.util.List;
import java.util.stream.Collectors;

public class OlapBridgeDef {
    private final List<OlapSingleBridgeDef> singleBridges;

    public OlapBridgeDef(List<OlapBuilderBridgeRef> bridge) {
        singleBridges = bridge.stream().map(OlapSingleBridgeDef::new).collect(Collectors.toList());
    }

    public List<OlapSingleBridgeDef> getSingleBridgeDefs() {
        return singleBridges;
    }

    /**
     * True only for one one-to-one bridge with exactly one key and one value column, both of
     * lookup-table type, joined to facts through exactly one lookup-table column whose type is the
     * key column's type; any other count or type returns false.
     */
    public boolean isLookupTable(IOlapBuilderDataViewLinksDef link) {
        if (singleBridges.size() != 1) {
            return false;
        }

        OlapSingleBridgeDef def = singleBridges.get(0);
        if (!def.isOneToOne()) {
            return false;
        }

        // check key columns are 1 and lookup table
        List<IOlapBuilderDataColumnDef> keyCols = def.getKeyCols();
        if (keyCols.size() != 1) {
            return false;
        }

        IOlapBuilderDataColumnDef keyCol = keyCols.get(0);
        if (!keyCol.getType().isLookupTable()) {
            return false;
        }

        // check value columns are 1 and lookup table
        List<IOlapBuilderDataColumnDef> valCols = def.getValCols();
        if (valCols.size() != 1) {
            return false;
        }

        IOlapBuilderDataColumnDef valCol = valCols.get(0);
        if (!valCol.getType().isLookupTable()) {
            return false;
        }

        List<IOlapBuilderDataColumnDef> factsJoinCols = link.getToColumns();
        if (factsJoinCols.size() != 1) {
            return false;
        }
        IOlapBuilderDataColumnDef factsJoinCol = factsJoinCols.get(0);
        if (!factsJoinCol.getType().isLookupTable()) {
            return false;
        }

        // Compared with !=, so the check passes only when both columns report the same type
        // instance.
        if (keyCol.getType() != factsJoinCol.getType()) {
            return false;
        }

        return true;
    }

    /**
     * Precondition: isLookupTable returned true; with no bridges or empty column lists these
     * index-0 reads throw.
     */
    public String getLookupTableTableId() {
        return singleBridges.get(0).getTableId();
    }

    public IOlapBuilderDataColumnDef getLookupTableFrom() {
        return singleBridges.get(0).getKeyCols().get(0);
    }

    public IOlapBuilderDataColumnDef getLookupTableTo() {
        return singleBridges.get(0).getValCols().get(0);
    }

    @Override
    public int hashCode() {
        return singleBridges.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OlapBridgeDef)) {
            return false;
        }

        OlapBridgeDef bridge = (OlapBridgeDef) obj;
        return singleBridges.size() == bridge.singleBridges.size()
                && singleBridges.equals(bridge.singleBridges);
    }
}
