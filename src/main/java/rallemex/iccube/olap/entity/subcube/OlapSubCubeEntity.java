/*
 * Base for sub-cube expressions that combine members, tuple sets and nested sub-cubes held in an
 * argument list. Subclasses name their operation and implement asClusterCube, which builds an
 * S_FactSubCube tree by passing each argument to add. Because add calls asClusterCube on nested
 * sub-cubes, a whole expression tree converts in one call, and nested ones are converted with no
 * category. forEachSet walks the same tree depth-first to reach every tuple set. Equality depends
 * only on the concrete class and the argument list.
 */
package rallemex.iccube.olap.entity.subcube;

import rallemex.common.collection.CdActionEx;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.cluster.shared.schema.S_FactSubCube;
import rallemex.iccube.cluster.shared.schema.S_MemberDef;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapSubCubeEntity extends OlapNonScalarAbstractEntity
{

    protected OlapSubCubeEntity(List<OlapNonScalarEntity> args)
    {
        this.args = args;
    }

    /**
     * Only the neutral subclass overrides this to return true.
     */
    public boolean isNeutralElement()
    {
        return false;
    }

    @Override
    public OlapEntityVarType getVarType()
    {
        return OlapEntityVarType.SUB_CUBE;
    }

    public abstract OlapSubCubeOperationKind getOperation();

    /**
     * The base ignores member and hands back the stored list itself, not a copy. Subclasses may
     * instead build a new list from the category.
     */
    public List<OlapNonScalarEntity> getEntities(@Nullable OlapAbstractCategoryMember member)
    {
        return args;
    }

    /**
     * Visits tuple sets in argument order and descends into nested sub-cubes, skipping members and
     * other entities. The index given to action is the position inside the list that holds the
     * set, so a nested level counts again from 0. The first action that returns false stops the
     * walk at every enclosing level, and false is returned.
     */
    public boolean forEachSet(CdActionEx<OlapTupleSet<?>> action)
    {
        for (int i = 0; i < args.size(); i++)
        {
            OlapNonScalarEntity entity = args.get(i);

            if (entity instanceof OlapTupleSet)
            {
                if (!action.apply(i, (OlapTupleSet<?>) entity))
                {
                    return false;
                }
            }
            else if (entity instanceof OlapSubCubeEntity)
            {
                if (!((OlapSubCubeEntity) entity).forEachSet(action))
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Comparing exact classes rather than using instanceof keeps, say, a union and an
        // intersection over the same arguments unequal.
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }

        OlapSubCubeEntity that = (OlapSubCubeEntity) o;
        // Lists compare element by element and in order, so [A, B] and [B, A] are unequal.
        return args != null ? args.equals(that.args) : that.args == null;
    }

    @Override
    public int hashCode()
    {
        // Matches equals. Entities of different classes with equal arguments share a hash but are
        // still unequal.
        return args != null ? args.hashCode() : 0;
    }

    public abstract S_FactSubCube asClusterCube(@Nullable OlapAbstractCategoryMember category);

    /**
     * Appends one argument to target. A nested sub-cube is converted with no category. A member is
     * added directly. A tuple set adds the OR of its tuples, and multi-member tuples are wrapped
     * in their own AND. Any other entity type throws.
     */
    protected static void add(S_FactSubCube target, OlapNonScalarEntity olapNonScalarEntity)
    {
        if (olapNonScalarEntity instanceof OlapSubCubeEntity)
        {
            target.addSubCube(((OlapSubCubeEntity) olapNonScalarEntity).asClusterCube(null));
        }
        else if (olapNonScalarEntity instanceof OlapMember)
        {
            target.addMember(new S_MemberDef((OlapMember) olapNonScalarEntity));
        }
        else if (olapNonScalarEntity instanceof OlapTupleSet)
        {
            OlapIterator<? extends OlapTuple> tupleIter = ((OlapTupleSet<?>) olapNonScalarEntity).getIterator(false);
            OlapTuple                         tuple;
            S_FactSubCube                     orCube = new S_FactSubCube(S_FactSubCube.Operation.OR);

            // Resetting first makes the walk start from the first tuple.
            tupleIter.reset();

            // next returns null once the tuples are exhausted.
            while ((tuple = tupleIter.next()) != null)
            {
                // A tuple of one member a adds a to the OR, while a tuple of members a and b adds
                // AND(a, b).
                if (tuple.getMemberCount() == 1)
                {
                    OlapMember tupleMember = tuple.getMember(0);
                    add(orCube, tupleMember);
                }
                else // the members of a multi-member tuple are ANDed
                {
                    S_FactSubCube andCube = new S_FactSubCube(S_FactSubCube.Operation.AND);

                    for (int j = 0; j < tuple.getMemberCount(); j++)
                    {
                        OlapMember tupleMember = tuple.getMember(j);
                        add(andCube, tupleMember);
                    }

                    orCube.addSubCube(andCube);
                }
            }

            // A tuple set with no tuples still adds an empty OR node.
            target.addSubCube(orCube);
        }
        else
        {
            // The unexpected entity's friendly type name goes into the exception message.
            throw new CdShouldNotBeHereProgrammingException(olapNonScalarEntity.getFriendlyTypeName());
        }
    }

    @Override
    public String toStringForDebugger()
    {
        // Shows only the operation kind, for example INTERSECT(...), and not the arguments.
        return getOperation().name() + "(...)";
    }

    private List<OlapNonScalarEntity> args;

}
