/*
 * Category member logic backed by a sub-cube. It walks each set of the sub-cube as a tuple set and
 * passes every tuple, with its set index, to a callback until the callback returns false. It
 * counts as the "other" category when the sub-cube is an others entity. For that case it builds
 * dimensionality by registering each tuple of the sub-cube's entities with the category member.
 * Otherwise it uses the inherited calculation.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.collection.CdActionEx;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeOthersEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

/**
 * Category member over a {@link OlapSubCubeEntity}
 */
public class OlapSubCubeCategoryMemberLogic extends OlapAbstractCategoryMemberLogic {
    private final OlapSubCubeEntity subCube;

    public OlapSubCubeCategoryMemberLogic(OlapCategoryMember categoryMember, OlapSubCubeEntity subCube) {
        super(categoryMember);

        this.subCube = subCube;
    }

    @Override
    public OlapSubCubeEntity getSubCube() {
        return subCube;
    }

    @Override
    protected boolean sameTupleSetDimensionality() {
        // The sets of a sub-cube are not treated as sharing one dimensionality, unlike the
        // tuple-set logic, which returns true.
        return false;
    }

    @Override
    protected void forEachTupleSet(CdActionEx<OlapTuple> apply) {
        subCube.forEachSet((idx, entity) -> {
            // The cast assumes every set of the sub-cube is a tuple set; any other entity throws
            // ClassCastException here.
            OlapTupleSet set = (OlapTupleSet) entity;

            OlapIterator<? extends OlapTuple> iter = set.getIterator(false);
            // Reset first so an iterator already walked elsewhere starts again from its first
            // tuple.
            iter.reset();

            OlapTuple item;
            while ((item = iter.next()) != null) {
                // idx is the set index, so every tuple of one set is passed with the same idx.
                // Returning false ends this set's lambda at once.
                if (!apply.apply(idx, item)) {
                    return false;
                }
            }

            return true;
        });
    }

    @Override
    public boolean isOther() {
        return subCube instanceof OlapSubCubeOthersEntity;
    }

    @Override
    protected void calculateDimensionality() {
        if (!isOther()) {
            super.calculateDimensionality();
        } else {
            // Single tuples are registered directly and tuple sets are expanded tuple by tuple.
            // Null entries are skipped, and any other entity kind throws.
            for (OlapNonScalarEntity entity : subCube.getEntities(categoryMember)) {
                if (entity instanceof OlapTuple) {
                    OlapTuple olapTuple = (OlapTuple)entity;
                    categoryMember.setFactDimensionality(olapTuple);
                } else if (entity instanceof OlapTupleSet) {
                    OlapTupleSet tupleSet = (OlapTupleSet)entity;

                    OlapIterator<OlapTuple> iter = tupleSet.getIterator(false);
                    iter.reset();

                    OlapTuple tuple;
                    while ((tuple = iter.next()) != null) {
                        categoryMember.setFactDimensionality(tuple);
                    }
                } else if (entity != null) {
                    throw new CdShouldNotBeHereProgrammingException(entity.getFriendlyTypeName());
                }
            }
        }
    }
}
