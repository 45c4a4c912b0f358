/*
 * Builds A minus B as AND(A, NOT(B)) from at most two arguments. One argument gives AND(A), and
 * none gives an empty AND. More than two arguments throw, with the count in the message. The
 * category passed in is ignored, and the MDX text is a fixed placeholder.
 */
package rallemex.iccube.olap.entity.subcube;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapSubCubeMinusEntity extends OlapSubCubeEntity
{

    public static final String FRIENDLY_NAME = "SubCubeMinus";

    public OlapSubCubeMinusEntity(List<OlapNonScalarEntity> args)
    {
        super(args);
    }

    @Override
    public OlapSubCubeOperationKind getOperation()
    {
        return OlapSubCubeOperationKind.MINUS;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return FRIENDLY_NAME;
    }

    @Override
    public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) throws OlapTruncatedString
    {
        return "SubCubeMinus()";
    }

    @Override
    public S_FactSubCube asClusterCube(@Nullable OlapAbstractCategoryMember category)
    {
        List<OlapNonScalarEntity> entities = getEntities(null);
        int                       size     = entities.size();

        // Only the binary form is supported, so three or more arguments end conversion here.
        if (size > 2)
        {
            throw new CdShouldNotBeHereProgrammingException("" + size);
        }

        S_FactSubCube andCube = new S_FactSubCube(S_FactSubCube.Operation.AND);

        if (size > 0)
        {
            // The first argument is kept positive as the set being subtracted from.
            add(andCube, entities.get(0));
        }

        // The second argument is negated, so [X, Y] gives AND(X, NOT(Y)).
        if (size == 2)
        {
            S_FactSubCube notCube = new S_FactSubCube(S_FactSubCube.Operation.NOT);
            add(notCube, entities.get(1));
            andCube.addSubCube(notCube);
        }

        return andCube;
    }

}
