/*
 * Evaluates the single member argument and walks its parent links one step at a time, collecting
 * each member into a list that is then wrapped as a set. The set holds the starting member first
 * and its topmost ancestor last.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Ascendants(member): the member followed by each of its ancestors, up to the root.
 */
public class OlapAscendantsFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Ascendants";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1);

    public OlapAscendantsFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // A null member gives an empty set.
        OlapMember member = args.toMember(context, 0, true);
        if (member == null) {
            return OlapSetFactory.empty();
        }

        List<OlapMember> ascendants = new ArrayList<>();
        // The loop ends at the first member whose getParent is null, and that member is still
        // added. A member with no parent gives a one-element set. A member with a parent and a
        // grandparent, where the grandparent has no parent, gives three members in that order.
        for (OlapMember current = member; current != null; current = current.getParent()) {
            ascendants.add(current);
        }
        return OlapSetFactory.instance(ascendants);
    }
}
