/*
 * Implements the MDX IsFiltering function. It returns whether the dimension in argument 0 is one
 * of the dimensions of the measure group of the measure member in argument 1. A member that is not
 * a measure ends in a type-mismatch error.
 */
package rallemex.iccube.olap.eval.function.mdx.logical;

import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import java.util.Optional;
import java.util.Set;

/**
 * IsFiltering(<dimension specification>, <effective tuple>)
 */
public class OlapIsFilteringFunction extends OlapScalarEntityFunction {
    public static final String NAME = "IsFiltering";

    /**
     * Two arguments, both using the default argument types from OlapFunctionArgs.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2);


    public OlapIsFilteringFunction() {
        super(NAME, ARGS);
    }


    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapDimension dimension = args.toDimension(context, 0, false);

        OlapMember member = args.toMember(context, 1);
        // Only a measure member carries a measure group whose dimension map can be checked.
        if (member instanceof OlapMeasureMember) {
            OlapMeasureMember measureMember = (OlapMeasureMember) member;

            // find dimension in the meas group?

            Set<IOlapBuilderDimensionDef> dimensions = measureMember.getMeasureGroup().getDimensionMap().keySet();
            // Dimensions are matched by name only. For example, if argument 0 is the Time
            // dimension and one key in the measure group's map has the name Time, the result is
            // true. Otherwise it is false.
            Optional<IOlapBuilderDimensionDef> found = dimensions.stream()
                    .filter(d -> d.getName().equals(dimension.getNameX()))
                    .findAny();
            return asBoolean(found.isPresent());
        }

        // A member that is not a measure, for example a member from a regular dimension, is
        // reported as a mismatch on argument 1, which expects a measure.
        return (OlapScalarEntity) onFunctionArgTypeMismatchError(
                context,
                1,
                "measure",
                member.getFriendlyTypeName()
        );
    }

}
