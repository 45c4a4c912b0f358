/*
 * Returns the measures of a named measure group in the current cube. The single argument must
 * already be a string entity, and any other type is reported as a mismatch. The group name and the
 * caller's schema permissions are both passed to the cube's lookup, which builds the result set.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapAbstractStringEntity;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.List;

public class OlapMeasureGroupMeasuresFunction extends OlapNonScalarEntityFunction {

    public static final String NAME = "MeasureGroupMeasures";

    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }

    };

    public OlapMeasureGroupMeasuresFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "string");
        // An instanceof check, not a conversion, so a non-string argument such as a number is
        // rejected rather than turned into a name.
        if (arg0 instanceof OlapAbstractStringEntity) {
            String groupName = ((OlapAbstractStringEntity) arg0).value();
            OlapCube cube = args.getCube(context);
            // Schema permissions are passed with the group name, so the lookup depends on the
            // caller as well as on the group.
            List<OlapMeasureMember> measures = cube.getMeasuresMembers(args.getSchemaPermissions(context), groupName);
            return OlapSetFactory.instance(measures);
        }
        // The error handler's result is cast to the non-scalar return type.
        return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "string", arg0.getFriendlyTypeName());
    }

}
