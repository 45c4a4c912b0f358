package rallemex.iccube.cluster.shared.perms;

import rallemex.iccube.authorizationx.flat.permissions.schema.OlapRoleFlatSchemaFactFilterLine;
import rallemex.iccube.authorizationx.permissions.schemas.OlapRoleSchemasPermissionsTimings;
import rallemex.iccube.cluster.master.schema.M_SchemaSubCubeFactory;
import rallemex.iccube.cluster.node.facts.N_FactBitmapContainer;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTor;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Flat +/- tuples lines of a role. Each measure group gets the lines meant for it whose tuples it
 * indexes, applied in order; a group with no such line is not restricted. The time spent is added
 * to the schema's permission timings.
 */
public class S_FactAllMeasureGroupsPermsDef implements S_FactPermsDef {
    private final OlapRoleSchemasPermissionsTimings timings;
    private final List<OlapRoleFlatSchemaFactFilterLine> filterLines;

    public S_FactAllMeasureGroupsPermsDef(OlapRoleSchemasPermissionsTimings timings, List<OlapRoleFlatSchemaFactFilterLine> filterLines) {
        this.timings = timings;
        this.filterLines = filterLines;
    }

    @Override
    @Nullable
    public OlapBitmapTor createBitmapTor(String role, S_MeasureGroupDef measureGroupDef, N_FactBitmapContainer bitmapContainer) {
        // Timing starts before filtering; the finally block records the elapsed time even when
        // building the bitmap throws.
        long start = System.currentTimeMillis();
        try {
            // Keeps the lines of this cube and measure group, then drops those whose tuples this
            // container does not index; empty lines stay.
            List<OlapRoleFlatSchemaFactFilterLine> lines = OlapRoleFlatSchemaFactFilterLine
                    .filter(filterLines, measureGroupDef.getCubeName(), measureGroupDef.getMeasureGroupName())
                    .stream()
                    .filter(line -> line.isIndexingOrEmpty(bitmapContainer))
                    .collect(Collectors.toList());
            S_FactSubCube subCube = M_SchemaSubCubeFactory.createForPerms(lines);
            // No sub-cube means no restriction: null is returned, so every row is visible.
            return subCube == null ? null : subCube.createBitmapTor(null, bitmapContainer, null);
        } finally {
            timings.addElapsedMS(bitmapContainer.getSchemaName(), System.currentTimeMillis() - start);
        }
    }
}
