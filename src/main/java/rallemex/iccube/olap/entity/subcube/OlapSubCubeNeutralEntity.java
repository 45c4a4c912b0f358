/*
 * Stands for an identity element with no arguments: isNeutralElement is true and the kind is
 * OTHERS. It cannot become a cluster sub-cube. asClusterCube always throws a
 * NEUTRAL_ELEMENT_MISMATCH evaluation error that points at the source range given to the
 * constructor.
 */
package rallemex.iccube.olap.entity.subcube;

import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.Collections;

import org.jetbrains.annotations.Nullable;

public class OlapSubCubeNeutralEntity extends OlapSubCubeEntity
{

    public static final String FRIENDLY_NAME = "SubCubeNeutral";

    public OlapSubCubeNeutralEntity(OlapInstrLocationRange location)
    {
        // With an empty argument list, forEachSet visits nothing, and two neutral entities compare
        // equal whatever their locations.
        super(Collections.emptyList());
        this.location = location;
    }

    @Override
    public boolean isNeutralElement()
    {
        return true;
    }

    @Override
    public OlapSubCubeOperationKind getOperation()
    {
        // Shares OTHERS with the others entity, so isNeutralElement is what tells the two apart.
        return OlapSubCubeOperationKind.OTHERS;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return FRIENDLY_NAME;
    }

    @Override
    public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) throws OlapTruncatedString
    {
        return "SubCubeNeutral()";
    }

    @Override
    public S_FactSubCube asClusterCube(@Nullable OlapAbstractCategoryMember category)
    {
        throw new OlapEvaluationException(location, OlapErrorCode.NEUTRAL_ELEMENT_MISMATCH, "SubCubeNeutral");
    }

    /**
     * Used only to place the error thrown on conversion.
     */
    private final OlapInstrLocationRange location;
}
