/*
 * Holds the state for building the facts of one measure group on top of a shared
 * OlapBuilderContext, and links the builder, the local cluster and member lookup. The constructor
 * makes a cluster ref from this object and reads the base-to-no-base mapper from the context once.
 * createClusterContext must run before getRowAggregationType returns a value. It lets the facts
 * manager set itself up with this context, records the row aggregation type, and then asks the
 * cluster to create its build fact context from the ref's init data. Cube and measure group refs
 * stay null until their setters are called. Member lookups resolve a fact key against dimension
 * levels.
 */
package rallemex.iccube.builder.model.builders.facts;

import rallemex.common.collection.CdAction;
import rallemex.iccube.builder.OlapBuilderBaseToNoBaseMapper;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.cluster.master.local.M_LocalCluster;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.iccube.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.iccube.cluster.shared.schema.S_BuildFactContextInitData;
import rallemex.iccube.cluster.shared.schema.S_BuildFactContextRef;
import rallemex.iccube.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.iccube.cluster.shared.schema.S_CubeRef;
import rallemex.iccube.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.iccube.enums.OlapFactRowAggregationType;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.schema.stats.OlapSchemaFactsBuilderStats;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderFactContext {
    @Nullable
    private final OlapSchemaFactsBuilderStats stats;
    private final S_BuildFactContextRef ref;
    private final OlapBuilderContext context;
    private final String measureGroupName;
    @Nullable
    private final OlapBuilderBaseToNoBaseMapper baseMemberToMember;

    private S_CubeRef cubeRef;
    private S_MeasureGroupRef measureGroupRef;
    private OlapFactRowAggregationType rowAggregationType;

    public OlapBuilderFactContext(final OlapBuilderContext context, @Nullable final OlapSchemaFactsBuilderStats stats, final String measureGroupName) {
        this.stats = stats;
        this.ref = new S_BuildFactContextRef(this);
        this.measureGroupName = measureGroupName;
        this.context = context;
        this.baseMemberToMember = context.getBaseMemberToMemberMap();
    }

    public String __debug() {
        return measureGroupName;
    }

    @Nullable
    public OlapSchemaFactsBuilderStats getFullLoadStats() {
        return stats;
    }

    public M_LocalCluster getCluster() {
        return context.getCluster();
    }

    public S_BuildFactContextRef getClusterContextRef() {
        return ref;
    }

    /**
     * Callers get either a non-null schema context ref or a RuntimeException, so a missing ref
     * fails at this call rather than as a later null dereference.
     */
    public S_BuildSchemaContextRef getClusterBuildContextRef() {
        final S_BuildSchemaContextRef ref = context.getClusterContextRef();
        if (ref == null) {
            throw new RuntimeException("internal error: inconsistent build schema setup");
        }

        return ref;
    }

    /**
     * The steps run in this order: the facts manager receives this context first, then the
     * aggregation type is taken from its facts definition, and only then is init data built from
     * ref and sent to the cluster.
     */
    public void createClusterContext(final OlapFactMeasureGroupBaseManager facts) {
        facts.setupClusterBuildFactContext(this);
        this.rowAggregationType = facts.getFactsDefinition().rowFactAggregationType();

        final M_LocalCluster cluster = context.getCluster();
        final S_BuildFactContextInitData data = ref.createObjectInitData();
        cluster.createBuildFactContext(data);
    }

    /**
     * When a mapper exists, only dimensions with more than one hierarchy are visited, so for a
     * single-hierarchy dimension the action is never called. When there is no mapper, the
     * dimension enumerates its own no-base terminal members.
     */
    public void forEachNoBaseMembers(final OlapMember baseMember, final CdAction<OlapMember> action) {
        if (baseMemberToMember != null) {
            if (baseMember.getDimension().getHierarchyCount() > 1) {
                baseMemberToMember.forEachNoBaseMembers(baseMember, action);
            }
        } else {
            baseMember.getDimension().forEachNoBaseTerminalMember(baseMember, action);
        }
    }

    /**
     * With levels given, they are tried in array order and the first hit is returned, so a key
     * found in both levels[0] and levels[1] resolves to levels[0]. An empty array returns null
     * without falling back to the base hierarchy. The dimension argument is read only when levels
     * is null.
     */
    @Nullable
    public OlapMember getMember(final OlapDimension dimension, final @Nullable OlapLevel[] levels, final Object memberKeyValue) {
        OlapMember lookupMember = null;
        if (levels != null) {
            for (int i = 0; i < levels.length; i++) {
                final OlapLevel level = levels[i];
                lookupMember = lookupMember(level, memberKeyValue);
                if (lookupMember != null) {
                    return lookupMember;
                }
            }

            return lookupMember;
        }

        // no levels given: search the base hierarchy from the deepest level up
        final List<OlapLevel> allBaseLevels = dimension.getBaseHierarchy().getLevels();
        // For base levels [All, Year, Month], the loop checks Month, then Year, then All, and
        // stops at the first match.
        for (int i = allBaseLevels.size() - 1; i >= 0; i--) {
            final OlapLevel olapLevel = allBaseLevels.get(i);
            lookupMember = lookupMember(olapLevel, memberKeyValue);
            if (lookupMember != null) {
                break;
            }
        }

        return lookupMember;
    }

    @Nullable
    private OlapMember lookupMember(final OlapLevel level, final Object memberKeyValue) {
        return level.lookupMemberByKeyValue(memberKeyValue);
    }

    public S_CubeRef getCubeRef() {
        return cubeRef;
    }

    public void setCubeRef(final S_CubeRef cubeRef) {
        this.cubeRef = cubeRef;
    }

    public S_MeasureGroupRef getMeasureGroupRef() {
        return measureGroupRef;
    }

    public void setMeasureGroupRef(final S_MeasureGroupRef measureGroupRef) {
        this.measureGroupRef = measureGroupRef;
    }

    /**
     * Stays null until createClusterContext has run.
     */
    public OlapFactRowAggregationType getRowAggregationType() {
        return rowAggregationType;
    }

    public void setupPartitionForBackup(final M_FactsLocalMeasureGroupManager measureGroup, final M_FactsLocalPartition partition) {
        context.setupPartitionForBackup(measureGroup, partition);
    }
}
