/*
 * Builds the symmetric difference of at most two arguments as AND(OR(A, B), NOT(AND(A, B))). No
 * arguments give an empty AND, and one argument gives AND(A). More than two arguments throw. The
 * category passed in is ignored, and the arguments are taken from the base list.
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

public class OlapSubCubeSymDifferenceEntity extends OlapSubCubeEntity
{

    public static final String FRIENDLY_NAME = "SubCubeMinus";

    public OlapSubCubeSymDifferenceEntity(List<OlapNonScalarEntity> args)
    {
        super(args);
    }

    @Override
    public OlapSubCubeOperationKind getOperation()
    {
        return OlapSubCubeOperationKind.SYM_DIFFERENCE;
    }

    @Override
    public S_FactSubCube asClusterCube(@Nullable OlapAbstractCategoryMember category)
    {
        List<OlapNonScalarEntity> entities = getEntities(null);
        int                       size     = entities.size();

        // Only the binary form is supported, with the argument count in the message.
        if (size > 2)
        {
            throw new CdShouldNotBeHereProgrammingException("" + size);
        }

        // This outer AND is also the whole result for zero or one argument.
        S_FactSubCube cube = new S_FactSubCube(S_FactSubCube.Operation.AND);
        S_FactSubCube orCube;
        S_FactSubCube notCube;

        if (size == 0)
        {
            return cube;
        }

        if (size == 1)
        {
            add(cube, entities.get(0));
            return cube;
        }

        // For [X, Y] the tree is AND(OR(X, Y), NOT(AND(X, Y))).
        OlapNonScalarEntity firstEntity  = entities.get(0);
        OlapNonScalarEntity secondEntity = entities.get(1);

        // (A OR B) AND NOT (A AND B)
        orCube = new S_FactSubCube(S_FactSubCube.Operation.OR);
        add(orCube, firstEntity);
        add(orCube, secondEntity);

        // This node is the NOT around "A AND B". Each argument is added twice, so nested
        // sub-cubes are converted twice.
        notCube = new S_FactSubCube(S_FactSubCube.Operation.NOT);

        // Holds both arguments again, so each one appears under both the OR and the NOT.
        S_FactSubCube andCube = new S_FactSubCube(S_FactSubCube.Operation.AND);
        add(andCube, firstEntity);
        add(andCube, secondEntity);
        notCube.addSubCube(andCube);

        // The OR comes first and the negated AND second as children of the result.
        cube.addSubCube(orCube);
        cube.addSubCube(notCube);

        return cube;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return FRIENDLY_NAME;
    }

    @Override
    public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) throws OlapTruncatedString
    {
        // The same fixed text is returned whatever the arguments or truncation settings.
        return "SubCubeMinus()";
    }

}
