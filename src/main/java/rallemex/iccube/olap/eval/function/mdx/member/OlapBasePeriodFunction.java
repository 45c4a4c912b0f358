/*
 * Resolves the level and the member that a period function works on, then hands both, with the
 * context's member filter, to the abstract period method that each subclass implements. Both
 * arguments are optional. A missing level is derived from the current or default member of the
 * cube's default time hierarchy, and a missing member comes from the same lookup on the level's
 * hierarchy. Level and member are checked to share a hierarchy before period is called.
 */
package rallemex.iccube.olap.eval.function.mdx.member;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBasePeriodFunction extends OlapMdxTimeNavigationFunction {

    /**
     * Zero to two arguments; getType leaves every position at the superclass default.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(0, 2) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapBasePeriodFunction(String name) {
        super(name, ARGS);
    }

    /**
     * Receives a level and member already checked to share a hierarchy; the filter may be null per
     * its annotation.
     */
    protected abstract OlapNonScalarEntity period(@Nullable OlapMemberFilter filter,
                                                  OlapLevel resLevel,
                                                  OlapMember importerMember);

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // without a level argument, use the level below the default time member when authorized
        OlapLevel lvl;
        if (args.isMissingArg(0)) {
            OlapHierarchy timeHierarchy = args.getDefaultTimeHierarchy(context);
            if (timeHierarchy == null) {
                // the cube has no default time hierarchy
                return (OlapNonScalarEntity) args.onFunctionError(context, OlapErrorCode.TIME_MISSING_DEFAULT_HIERARCHY_X, args.getUnderlyingCubeName(context), 0);
            }
            OlapMember member = getDefaultMemberForCluster(context, args, timeHierarchy);
            // Example: if the current time member sits on a Year level whose next level is
            // Quarter, lvl becomes Quarter when permitted and stays Year otherwise; when
            // getNextLevel returns null the member's own level is used.
            OlapLevel nextLevel = member.getLevel().getNextLevel();
            if (nextLevel != null) {
                // Permissions are taken without perspective; an unauthorized next level is cleared
                // so the member's own level is used.
                IOlapHierarchyPermission permissions = args.getHierarchyPermissionsWithoutPerspective(context, member.getHierarchy());
                if (!permissions.isLevelAuthorized(nextLevel)) {
                    nextLevel = null;
                }
            }
            lvl = nextLevel == null ? member.getLevel() : nextLevel;
        } else {
            lvl = args.toLevel(context, 0);
        }

        OlapMember importerMember;
        if (args.isMissingArg(1)) {
            OlapHierarchy hierarchy = lvl.getHierarchy();
            importerMember = getDefaultMemberForCluster(context, args, hierarchy);
        } else {
            OlapEntity arg1 = args.getNonMissingArgEntity(context, 1, "member");
            // An explicit MDX null member returns asNull without reaching the hierarchy check.
            if (arg1.isMdxNull()) {
                return asNull();
            }
            importerMember = args.toMember(context, 1);
        }
        // Runs after both defaults are settled, so an explicit level paired with a member from
        // another hierarchy is caught here.
        assertSameHierarchy(args.getErrorContext(context), lvl, importerMember);
        return period(args.getMemberFilter(context), lvl, importerMember);
    }

    /**
     * Prefers the current member of the hierarchy in the evaluation context, and only when that is
     * null falls back to the filtered default member. If both are missing, the result is whatever
     * onFunctionError returns, cast to OlapMember. It is also called with the level's hierarchy,
     * not only the time hierarchy.
     */
    private OlapMember getDefaultMemberForCluster(GFContext context, GFFunctionArgs args, OlapHierarchy timeHierarchy) {
        OlapMember member = args.getNullableCurrentMember(context, timeHierarchy);
        if (member == null) {
            member = timeHierarchy.getNullableDefaultMember(args.getMemberFilter(context));
            if (member == null) {
                return (OlapMember) args.onFunctionError(context, OlapErrorCode.TIME_MISSING_DEFAULT_MEMBER, timeHierarchy.getUniqueName(args.getNameContext(context)), args.getUnderlyingCubeName(context));
            }
        }
        return member;
    }
}
