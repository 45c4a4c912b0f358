/*
 * Turns a union into a single OR node with one child per argument, in argument order, each
 * converted by the shared add helper. The category passed in is ignored. An empty argument list
 * yields an OR with no children.
 */
package rallemex.iccube.olap.entity.subcube;

import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapSubCubeUnionEntity extends OlapSubCubeEntity
{

    public static final String FRIENDLY_NAME = "SubCubeUnion";

    public OlapSubCubeUnionEntity(List<OlapNonScalarEntity> args)
    {
        super(args);
    }

    @Override
    public OlapSubCubeOperationKind getOperation()
    {
        return OlapSubCubeOperationKind.UNION;
    }

    @Override
    public S_FactSubCube asClusterCube(@Nullable OlapAbstractCategoryMember category)
    {
        S_FactSubCube          orCube = new S_FactSubCube(S_FactSubCube.Operation.OR);
        List<OlapNonScalarEntity> entities;

        // The category is not used here, and the base class returns the stored argument list.
        entities = getEntities(null);

        for (int i = 0; i < entities.size(); i++)
        {
            OlapNonScalarEntity olapNonScalarEntity = entities.get(i);
            add(orCube, olapNonScalarEntity);
        }

        return orCube;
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
        return "SubCubeUnion()";
    }

}
