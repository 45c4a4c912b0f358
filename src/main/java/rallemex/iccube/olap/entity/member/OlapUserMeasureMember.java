/*
 * Defines a measure member whose value is built from a list of referenced measures. On first use,
 * it builds a cluster user-measure definition from the referenced measures' resolved definitions
 * and keeps it. A position in the anchor can be set once; the rank is computed from that position
 * and the parent's rank. Cell properties can take their format and empty-is-zero settings from the
 * referenced measures. The public constructor hands the superclass a factory lambda that creates
 * copies through the protected constructor with a new index, keeping definedAtSelectLevel and
 * refMeasures.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.shared.schema.S_MeasureDef;
import rallemex.iccube.cluster.shared.schema.S_MeasureIndex;
import rallemex.iccube.cluster.shared.schema.S_MeasureRef;
import rallemex.iccube.cluster.shared.schema.S_UserMeasureDef;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapUserMeasureMember extends OlapMeasureMember {
    /**
     * Shallow size cached for all instances of this class; -1 means it has not been measured yet.
     */
    private static long SHALLOW_SIZE_OF = -1L;

    private final boolean definedAtSelectLevel;
    private final List<OlapMeasureMember> refMeasures;
    private S_MeasureDef def;
    /**
     * -1 means no position has been given; setPositionInAnchor accepts a position only while it is
     * still -1.
     */
    private int positionInAnchor = -1;

    public OlapUserMeasureMember(
            OlapLevel level,
            IOlapBuilderBaseFactsDef measureGroup,
            String name,
            OlapAggregationType hierarchyAggregationType,
            @Nullable OlapHierarchy rollupHierarchy,
            boolean emptyIsZero,
            OlapBuilderInputType cubeDataType,
            OlapCellProperties cellProperties,
            boolean definedAtSelectLevel,
            List<OlapMeasureMember> refMeasures
    ) {
        // The measure starts with index NOT_USED. The lambda captures definedAtSelectLevel and
        // refMeasures, so each copy made through it shares the same flag and the same list
        // instance.
        super(level,
                S_MeasureIndex.NOT_USED,
                name,
                measureGroup,
                cubeDataType,
                hierarchyAggregationType,
                emptyIsZero,
                (theLevel, index, theName, theMeasureGroup, theCubeDataType, theHierarchyAggregationType, theEmptyIsZero) ->
                        new OlapUserMeasureMember(theLevel,
                                index, theName, theMeasureGroup, theCubeDataType,
                                theHierarchyAggregationType, theEmptyIsZero,
                                definedAtSelectLevel,
                                refMeasures)
        );
        setRollupHierarchy(rollupHierarchy);
        setCellProperties(cellProperties);
        this.definedAtSelectLevel = definedAtSelectLevel;
        this.refMeasures = refMeasures;
    }

    protected OlapUserMeasureMember(
            OlapLevel level,
            S_MeasureIndex index,
            String name,
            IOlapBuilderBaseFactsDef measureGroup,
            OlapBuilderInputType cubeDataType,
            OlapAggregationType hierarchyAggregationType,
            boolean emptyIsZero,
            boolean definedAtSelectLevel,
            List<OlapMeasureMember> refMeasures
    ) {
        // Passes null as the factory, so a copy made through this constructor carries no factory
        // of its own.
        super(level,
                index, name, measureGroup, cubeDataType, hierarchyAggregationType, emptyIsZero, null);
        this.definedAtSelectLevel = definedAtSelectLevel;
        this.refMeasures = refMeasures;
    }

    @Override
    protected long shallowSizeOf() {
        // The first call measures one instance and stores the result in the static field; later
        // calls for any instance return the stored number.
        return SHALLOW_SIZE_OF != -1L
                ? SHALLOW_SIZE_OF
                : (SHALLOW_SIZE_OF =
                CdRamUsageEstimator.shallowSizeOf(this)
        );
    }

    /**
     * Each referenced measure must already resolve to a cluster measure definition.
     */
    private S_MeasureDef setupMeasureDef() {
        // Definitions are collected in the same order as refMeasures. Resolving a referenced user
        // measure may build that measure's own definition first.
        List<S_MeasureDef> refMeasureDefs = new ArrayList<>();
        for (OlapMeasureMember refMeasure : refMeasures) {
            S_MeasureRef mRef = refMeasure.resolveClusterMeasureRef();
            S_MeasureDef mDef = mRef.getReferenced();
            refMeasureDefs.add(mDef);
        }
        return new S_UserMeasureDef(
                getNameX(),
                hierarchyAggregationType,
                refMeasureDefs,
                emptyIsZero,
                emptyIsZeroAsDouble
        );
    }

    // Overrides
    @Override
    public boolean isDefinedAtSelectStatementLevel() {
        return definedAtSelectLevel;
    }

    @Override
    public boolean hasPositionInAnchor() {
        // A position of -1 is the only value read as unset.
        return positionInAnchor != -1;
    }

    @Override
    public void setPositionInAnchor(int position) {
        // A second call throws, even when it passes the same position.
        if (hasPositionInAnchor()) {
            throw new CdProgrammingException("Duplicated rank setup for calc. member : " + ONames.uname4Log(this));
        }
        this.positionInAnchor = position;
    }

    @Override
    public OlapMemberRank getRank() {
        // Callers must set the position before asking for a rank.
        if (positionInAnchor == -1) {
            throw new RuntimeException("internal error: missing rank for calc. member : " + ONames.uname4Log(this));
        }
        OlapMember myParent = getParent();
        // Without a parent, the member must be at depth 0, and its rank is the one-element array
        // of its position; for example, position 3 gives rank [3].
        if (myParent == null) {
            if (getLevel().getDepth() != 0) {
                throw new RuntimeException("internal error: inconsistent level for calc. member : " + ONames.uname4Log(this));
            }
            return new OlapMemberRank(new int[] { positionInAnchor });
        }
        OlapMemberRank parentRank = myParent.getRank();
        // With a parent, the rank is built from the parent's rank, obtained recursively, plus this
        // member's position.
        return new OlapMemberRank(parentRank, positionInAnchor);
    }

    @Override
    protected S_MeasureRef resolveClusterMeasureRef() {
        S_MeasureRef ref;
        // Locking on the shared refMeasures list means callers that synchronize here build def at
        // most once; later calls reuse the same reference.
        synchronized ( refMeasures ) {
            if (def == null) {
                def = setupMeasureDef();
            }
            ref = def.getRef();
        }
        return ref;
    }

    // -- Calculated
    public List<OlapMeasureMember> getRefMeasures() {
        return refMeasures;
    }

    public void setupCellProperties() {
        // Without cell properties, nothing is inherited and emptyIsZero keeps its value.
        if ( cellProperties == null )
            return;
        OlapInstr.inheritFormatString( cellProperties, refMeasures );
        OlapInstr.inheritEmptyIsZero( cellProperties, refMeasures );
        // The inherited setting can only switch emptyIsZero on; a false value leaves an earlier
        // true in place.
        if ( cellProperties.isEmptyIsZero() ) {
            emptyIsZero = true;
        }
    }
}
