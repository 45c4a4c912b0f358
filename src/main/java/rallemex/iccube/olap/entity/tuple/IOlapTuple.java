package rallemex.iccube.olap.entity.tuple;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.IOlapWithTupleDimensionality;
import rallemex.iccube.olap.entity.tuple.dimensionality.IOlapWithTupleDimensionalityHint;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.index.bitmap.OlapBitSet;

import org.jetbrains.annotations.Nullable;

/**
 * Tuple contract shared by regular and special tuples (blank, invalid, filtered-out); special
 * tuples have zero members.
 */
public interface IOlapTuple extends IOlapMembers, IOlapWithTupleDimensionality, IOlapWithTupleDimensionalityHint {

    /**
     * @return read-only version of this tuple
     */
    OlapTuple asReadOnly(OlapEvaluationContext evalContext);

    /**
     * isOK and isKO are not defined here; implementations decide what they test.
     */
    boolean isOK();

    boolean isKO();

    /**
     * @return blank or empty tuple (i.e. all hierarchies are unknown)
     */
    boolean isBlank();

    /**
     * @return true if tuple contains one and only one measure vector member
     */
    boolean isMeasureVector();

    /**
     * @return tuple dimensionality
     */
    @Override
    OlapTupleDimensionality getTupleDimensionality();

    /**
     * @return true if tuple contains a member from given dimension
     */
    boolean hasMember(OlapDimension dimension);

    /**
     * @return true if tuple contains a member from given hierarchy
     */
    boolean hasMember(OlapHierarchy hierarchy);

    /**
     * @return measure member if tuple contains one, else null
     */
    @Nullable OlapMember getMeasureMember();

    /**
     * @see IOlapMembers#getMemberCount()
     */
    @Override
    int getMemberCount();

    /**
     * @see IOlapMembers#getMember(int)
     */
    @Override
    OlapMember getMember(int idx);

    /**
     * @return tuple member from given hierarchy
     */
    OlapMember getMember(OlapHierarchy hierarchy);

    /**
     * @return position of tuple member from given hierarchy
     */
    int getMemberPos(OlapHierarchy hierarchy);

    /**
     * @return are tuples equals (equal members have same hierarchies & members)
     */
    @Override
    boolean equals(Object o);

    /**
     * @return hashCode
     */
    @Override
    int hashCode();

    /**
     * @return tuple dimensionality string
     */
    String toDimensionalityString(OlapNameContext nameContext);

    /**
     * Overridden here so every tuple implementation gives a readable form; the special tuples
     * return fixed markers.
     */
    @Override
    String toString();

    /**
     * update tuple dimension bitset to match its dimensionality
     */
    void setDimensionBitSet(OlapBitSet bitSet);

    /**
     * @return found member or null
     */
    @Nullable OlapMember getMemberByDimensionality(int tupleDimensionality);

    /**
     * @return true if tuple has a measure
     */
    boolean hasMeasure();

}
