/*
 * Base for the period-to-date set functions, where each subclass supplies the level type to stop
 * at. The time member comes from the optional argument or, when it is omitted, from the current
 * member of the cube's default time hierarchy. The level of the subclass's type is then looked up
 * in that member's hierarchy, and member.periodsToDate builds the result with the member filter
 * applied.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxTimeNavigationFunction;

public abstract class OlapBaseTimePeriodsToDateFunction extends OlapMdxTimeNavigationFunction
{
    /**
     * Zero or one argument: the optional time member.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0, 1) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return switch (pos) {
                default -> super.getType(pos);
            };
        }
    };

    public OlapBaseTimePeriodsToDateFunction(String name, OlapFunctionArgs arguments)
    {
        super(name, arguments);
    }

    protected abstract OlapLevelType getLevelType();

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args)
    {
        OlapHierarchy timeHierarchy;

        OlapMember member;

        // Without an argument, both a default time hierarchy and a current member on it are
        // required; either one missing is reported as a function error naming the cube.
        if (args.isMissingArg(0)) {
            timeHierarchy = args.getDefaultTimeHierarchy(context);
            if (timeHierarchy == null) {
                return (OlapNonScalarEntity) args.onFunctionError(
                        context, OlapErrorCode.TIME_MISSING_DEFAULT_HIERARCHY, args.getUnderlyingCubeName(context)
                );
            }

            member = args.getNullableCurrentMember(context, timeHierarchy);
            if (member == null) {
                return (OlapNonScalarEntity) args.onFunctionError(
                        context,
                        OlapErrorCode.TIME_MISSING_CURRENT_MEMBER,
                        timeHierarchy.getUniqueName(args.getNameContext(context)), args.getUnderlyingCubeName(context)
                );
            }
        } else {
            OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "member");

            // An explicit MDX null member yields an empty set instead of an error.
            if (arg0.isMdxNull()) {
                return OlapSetFactory.empty();
            }

            member = args.toMember(context, 0);

            // With an explicit member, the hierarchy is taken from that member, so no default time
            // hierarchy is needed.
            timeHierarchy = member.getHierarchy();
        }

        // Permissions are taken without the perspective, and the level is looked up through them;
        // when getLevel finds no level of this type, the missing-level error names the level type,
        // the hierarchy and the cube.
        IOlapHierarchyPermission permissions = args.getHierarchyPermissionsWithoutPerspective(context, timeHierarchy);

        OlapLevelType levelType = getLevelType();

        OlapLevel level = timeHierarchy.getLevel(permissions, levelType);
        if (level == null) {
            return (OlapNonScalarEntity) args.onFunctionError(
                    context, OlapErrorCode.TIME_MISSING_LEVEL, levelType.getName(), timeHierarchy.getUniqueName(args.getNameContext(context)),
                    args.getUnderlyingCubeName(context)
            );
        }

        assertSameHierarchy(args.getErrorContext(context), level, member);

        return member.periodsToDate(args.getMemberFilter(context), level);
    }
}
