/*
 * Turns a role's per-measure-group fact permissions into one fact permission definition for the
 * cluster. The public constructor indexes each MeasureGroupInfo by its facts definition object.
 * createClusterSchemaSecurityPermsDef then sorts the entries by name into fully authorized groups
 * and cell-restricted groups, building a sub-cube for each restricted group from its allowed and
 * denied cell iterators. The copy methods for incremental load and for partition load or unload
 * give a new filter the same map.
 */
package rallemex.iccube.authorization.permissions.filter.fact;

import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.cluster.master.schema.M_SchemaSubCubeFactory;
import rallemex.iccube.cluster.shared.perms.S_FactFullControlPermsDef;
import rallemex.iccube.cluster.shared.perms.S_FactMeasureGroupsPermsDef;
import rallemex.iccube.cluster.shared.perms.S_FactPermsDef;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.iccube.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.iccube.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapRoleSchemaFactFilter extends OlapRoleFactFilter {

    private final OlapSchema schema;
    private final String roleName;

    /**
     * Keyed by object identity rather than equals(), so two distinct facts definitions that
     * compare equal still get separate entries.
     */
    private final IdentityHashMap<IOlapBuilderBaseFactsDef, MeasureGroupInfo>
            measureGroupInfos;

//    ------------------------------------------------------------------------
//     robotic '.ctors
//    ------------------------------------------------------------------------

    public OlapRoleSchemaFactFilter(OlapSchema schema, String roleName,
                                    Set<MeasureGroupInfo> measureGroupInfos) {
        this.schema = schema;
        this.roleName = roleName;
        this.measureGroupInfos = new IdentityHashMap<>();

        for (MeasureGroupInfo info : measureGroupInfos) {
            // If the set holds two infos for the same facts definition object, the one iterated
            // last replaces the earlier one.
            this.measureGroupInfos.put(info.factsDefinition, info);
        }
    }

    // the copy shares the measure group infos of the original
    private OlapRoleSchemaFactFilter(OlapSchema schema, String roleName,
                                     IdentityHashMap measureGroupInfos) {
        this.schema = schema;
        this.roleName = roleName;
        this.measureGroupInfos = measureGroupInfos;
    }

    public OlapRoleSchemaFactFilter copyForIncrementalLoad(
            OlapSchemaIncrLoadInfo incrLoadInfo) {
        // The copy reuses this filter's schema, role name and map instance, so both filters hold
        // the same measure group infos.
        return new OlapRoleSchemaFactFilter(schema, roleName, measureGroupInfos);
    }

    public OlapRoleSchemaFactFilter copyForLoadPartitions(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        return new OlapRoleSchemaFactFilter(schema, roleName, measureGroupInfos);
    }

    public OlapRoleSchemaFactFilter copyForUnloadPartitions(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        return new OlapRoleSchemaFactFilter(schema, roleName, measureGroupInfos);
    }

//    ------------------------------------------------------------------------
//     'getters
//    ------------------------------------------------------------------------

    public Collection<MeasureGroupInfo> __getMeasureGroupInfos() {
        // Returns the map's live values view, not a copy.
        return measureGroupInfos.values();
    }

    @Override
    public S_FactPermsDef createClusterSchemaSecurityPermsDef() {
        // Both collections are keyed by getName(), so definitions sharing a name collapse into one
        // entry, and in the partial map the last one iterated wins.
        Set<String> fullyAuthorized = new HashSet<>();
        Map<String, S_FactSubCube> partiallyAuthorized = new HashMap<>();

        for (Map.Entry<IOlapBuilderBaseFactsDef, MeasureGroupInfo> entry :
                measureGroupInfos.entrySet()) {
            IOlapBuilderBaseFactsDef factsDef = entry.getKey();

            MeasureGroupInfo factsPerms = entry.getValue();
            if (factsPerms.isFullyAuthorized()) {
                fullyAuthorized.add(
                        factsDef.getName());
            } else {
                // Built from fresh iterator instances returned by allowedCells() and
                // deniedCells(); one of the two may be null when only the other list is set.
                S_FactSubCube subCube = M_SchemaSubCubeFactory.createForPerms(
                        factsPerms.allowedCells(), factsPerms.deniedCells());
                partiallyAuthorized.put(
                        factsDef.getName(), subCube);
            }
        }

        // Reached only when the map is empty, since every entry lands in one of the two
        // collections. For example, group A fully authorized and group B with denied cells give
        // {A} and {B -> sub-cube}, so the measure-groups definition is returned instead.
        if (fullyAuthorized.isEmpty() && partiallyAuthorized.isEmpty()) {
            return new S_FactFullControlPermsDef();
        }

        return new S_FactMeasureGroupsPermsDef(fullyAuthorized, partiallyAuthorized);
    }

//    ------------------------------------------------------------------------
//     MeasureGroupInfo (public static)
//    ------------------------------------------------------------------------

    public static class MeasureGroupInfo {

        /**
         * Identity key in the enclosing filter's map. Its getName() keys the permission
         * definition, and its getMeasureGroupName() supplies toString().
         */
        private final IOlapBuilderBaseFactsDef factsDefinition;

        // whitelisting cells, [null]; both lists [null] means fully authorized
        @Nullable
        private final List<OlapIterator<? extends OlapTuple>> allowedCells;

        // blacklisting cells, [null]
        @Nullable
        private final List<OlapIterator<? extends OlapTuple>> deniedCells;

        public MeasureGroupInfo(IOlapBuilderBaseFactsDef factsDefinition,
                                @Nullable List<OlapIterator<? extends OlapTuple>> allowedCells,
                                @Nullable List<OlapIterator<? extends OlapTuple>> deniedCells) {
            this.factsDefinition = factsDefinition;
            this.allowedCells = allowedCells;
            this.deniedCells = deniedCells;
        }

        public static MeasureGroupInfo fullyAuthorized(
                IOlapBuilderBaseFactsDef measureGroup) {
            // Both lists null is exactly the state isFullyAuthorized() tests for.
            return new MeasureGroupInfo(measureGroup, null, null);
        }

        public boolean isFullyAuthorized() {
            // A non-null but empty list still counts as restricted, so an info with allowedCells =
            // [] is not fully authorized.
            return allowedCells == null && deniedCells == null;
        }

        public boolean isAllowedCells() {
            return allowedCells != null;
        }

        public boolean isDeniedCells() {
            return deniedCells != null;
        }

        @Nullable
        public List<OlapIterator<? extends OlapTuple>> allowedCells() {
            if (allowedCells == null) {
                return null;
            }

            // Each stored iterator is replaced by iterator.newInstance() in a new list, so callers
            // never receive the stored list or its iterator objects.
            List<OlapIterator<? extends OlapTuple>> cells = new ArrayList<>();
            for (OlapIterator<? extends OlapTuple> iterator : allowedCells) {
                cells.add(iterator.newInstance());
            }
            return cells;
        }

        @Nullable
        public List<OlapIterator<? extends OlapTuple>> deniedCells() {
            if (deniedCells == null) {
                return null;
            }

            List<OlapIterator<? extends OlapTuple>> cells = new ArrayList<>();
            // Same copying as allowedCells(): each call yields a separate list of new iterator
            // instances.
            for (OlapIterator<? extends OlapTuple> iterator : deniedCells) {
                cells.add(iterator.newInstance());
            }
            return cells;
        }

        @Override
        public String toString() {
            // Uses getMeasureGroupName(), not the getName() value that keys
            // createClusterSchemaSecurityPermsDef.
            return factsDefinition.getMeasureGroupName();
        }
    }

}
