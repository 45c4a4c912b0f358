/*
 * Builds the "others" part of a category: what lies under the category's parent but is not one of
 * the listed entries. getEntities rewrites the arguments into a list whose first slot is the
 * restricting parent, or null, followed by the entries to exclude. When there are no arguments,
 * the parent's children that are not other-categories are excluded instead. asClusterCube then
 * emits NOT(OR(excluded)) and, when a parent is present, ANDs it with that parent. A category must
 * be supplied.
 */
package rallemex.iccube.olap.entity.subcube;

import rallemex.common.collection.CdArrayList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapSubCubeOthersEntity extends OlapSubCubeEntity
{

    public static final String FRIENDLY_NAME = "SubCubeOthers";

    public OlapSubCubeOthersEntity(List<OlapNonScalarEntity> args)
    {
        super(args);
    }

    @Override
    public List<OlapNonScalarEntity> getEntities(OlapAbstractCategoryMember member)
    {
        List<OlapNonScalarEntity> args = super.getEntities(member);
        List<OlapNonScalarEntity> list = new CdArrayList<>();
        OlapMember                parent;

        parent = member.getParent();

        // first entry: the parent restricting the result, or null
        list.add((parent == null) || parent.isAll() ? null : parent);

        // With no arguments, the exclusion defaults to the parent's children other than
        // other-categories. A parent P with children A, B and an other-category child gives [P, A,
        // B].
        if (args.isEmpty() && (parent != null))
        {
            int count = parent.getChildrenCount();

            for (int i = 0; i < count; i++)
            {
                OlapMember child = parent.getChild(i);

                if (!child.isOtherCategory())
                {
                    list.add(child);
                }
            }
        }
        else
        {
            // Otherwise the arguments follow slot 0 in their own order.
            for (OlapNonScalarEntity entity : args)
            {
                list.add(entity);
            }
        }

        return list;
    }

    @Override
    public S_FactSubCube asClusterCube(@Nullable OlapAbstractCategoryMember category)
    {
        // The category supplies the parent, so conversion cannot proceed without it.
        if (category == null)
        {
            throw new CdShouldNotBeHereProgrammingException();
        }

        List<OlapNonScalarEntity> entities = getEntities(category);
        int                       size     = entities.size();
        S_FactSubCube             notCube;

        if (size == 0)
        {
            return new S_FactSubCube(S_FactSubCube.Operation.AND);
        }

        notCube = new S_FactSubCube(S_FactSubCube.Operation.NOT);
        S_FactSubCube orCube = new S_FactSubCube(S_FactSubCube.Operation.OR);

        // Starting at 1 skips the parent slot. When only that slot exists, the OR is empty.
        for (int i = 1; i < size; i++)
        {
            add(orCube, entities.get(i));
        }

        notCube.addSubCube(orCube);
        // A parent P with arguments [A, B] gives AND(P, NOT(OR(A, B))). With a null parent the
        // result is NOT(OR(A, B)).
        OlapNonScalarEntity parent = entities.get(0);

        if (parent == null)
        {
            return notCube;
        }

        S_FactSubCube andCube = new S_FactSubCube(S_FactSubCube.Operation.AND);
        add(andCube, parent);
        andCube.addSubCube(notCube);
        return andCube;
    }

    @Override
    public OlapSubCubeOperationKind getOperation()
    {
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
        return "SubCubeOthers()";
    }

}
