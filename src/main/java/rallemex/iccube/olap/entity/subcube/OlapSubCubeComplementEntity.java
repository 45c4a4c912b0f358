/*
 * Builds the complement of its arguments as a cluster sub-cube. A single argument is wrapped
 * directly in NOT. Several arguments are first joined with OR and then negated, so arguments A and
 * B give NOT(OR(A, B)). The category passed in is ignored, and the MDX text is a fixed
 * placeholder.
 */
package rallemex.iccube.olap.entity.subcube;

import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapSubCubeComplementEntity extends OlapSubCubeEntity
{

    public static final String FRIENDLY_NAME = "SubCubeComplement";

    public OlapSubCubeComplementEntity(List<OlapNonScalarEntity> args)
    {
        super(args);
    }

    @Override
    public OlapSubCubeOperationKind getOperation()
    {
        return OlapSubCubeOperationKind.COMPLEMENT;
    }

    @Override
    public S_FactSubCube asClusterCube(@Nullable OlapAbstractCategoryMember category)
    {
        List<OlapNonScalarEntity> entities = getEntities(null);
        int                       size     = entities.size();
        S_FactSubCube             notCube  = new S_FactSubCube(S_FactSubCube.Operation.NOT);

        // One argument goes straight under NOT, so no one-child OR is built.
        if (size == 1)
        {
            add(notCube, entities.get(0));
        }
        else
        {
            // An empty argument list also takes this branch and gives NOT over an empty OR.
            S_FactSubCube orCube = new S_FactSubCube(S_FactSubCube.Operation.OR);

            for (int i = 0; i < size; i++)
            {
                add(orCube, entities.get(i));
            }

            notCube.addSubCube(orCube);
        }

        return notCube;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return FRIENDLY_NAME;
    }

    @Override
    public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) throws OlapTruncatedString
    {
        // The same fixed text is returned whatever the arguments, the truncate flag or maxSize.
        return "SubCubeComplement()";
    }

}
