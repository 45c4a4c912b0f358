package rallemex.iccube.olap.entity.tuple;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;

/**
 * single blank tuple instance (tuple having no member in no hierarchy)
 */
public class OlapBlankTuple extends OlapRegularTuple {

    /**
     *  blank tuple (tuple having no member in no hierarchy)
     */
    public static final OlapTuple INSTANCE = new OlapBlankTuple();

    /**
     * we need to set a blank tuple dimensionality using the factory
     */
    private OlapBlankTuple() {
        // Zero members plus the factory's blank dimensionality make this a regular tuple with an
        // empty hierarchy set.
        super(new OlapMember[0], OlapTupleDimensionalityFactory.createForBlankTuple());
    }

    @Override
    public OlapTuple[] unroll(GFContext context) {
        // Unrolling a blank tuple gives a one-element array holding itself.
        OlapTuple[] unrolled = { this };
        return unrolled;
    }

    @Override
    public boolean isBlank() {
        return true;
    }

    @Override
    public boolean isMeasure() {
        return false;
    }

    @Override
    public boolean isCalculated() {
        return false;
    }

    /**
     * @return true if tuple contains one and only one measure vector member
     */
    @Override
    public boolean isMeasureVector() {
        return false;
    }

    /**
     * @return size of measure vector (-1: tuple is not a measure vector)
     */
    @Override
    public int getMeasureVectorSize() {
        // -1 matches isMeasureVector() returning false.
        return -1;
    }

}
