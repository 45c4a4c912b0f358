/*
 * Resolves the visible rows of a measure group from its name in a fixed order: the fully
 * authorized set first, then the sub-cube map, and any other name falls through to an OR with no
 * operands.
 */
package rallemex.iccube.cluster.shared.perms;

import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTor;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTorOr;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Per measure group (facts name): fully authorized groups see every row, partially authorized
 * ones the rows of their sub-cube, and any other group sees no row.
 */
public class S_FactMeasureGroupsPermsDef implements S_FactPermsDef {
    private final Set<String> fullyAuthorized;
    private final Map<String, S_FactSubCube> partiallyAuthorized;

    public S_FactMeasureGroupsPermsDef(Set<String> fullyAuthorized, Map<String, S_FactSubCube> partiallyAuthorized) {
        this.fullyAuthorized = fullyAuthorized;
        this.partiallyAuthorized = partiallyAuthorized;
    }

    @Override
    @Nullable
    public OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroupDef, N_FactBitmapContainer bitmapContainer) {
        String name = measureGroupDef.getName();
        // Checked first, so a name found in both collections sees every row.
        if (fullyAuthorized.contains(name)) {
            return null;
        }
        S_FactSubCube subCube = partiallyAuthorized.get(name);
        if (subCube != null) {
            // The sub-cube builds the bitmap operation over this container.
            return subCube.createBitmapTor(null, bitmapContainer, null);
        }
        // A name in neither collection, for example when both are empty, gets an OR with no
        // operands sized to the row count, so no row is visible.
        return new OlapBitmapTorOr(bitmapContainer.getNumberOfRows());
    }
}
