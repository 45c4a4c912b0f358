/*
 * Implements Descendants(member or set [, level or distance [, flag]]). A member argument is
 * expanded directly; for a set argument, each one-member tuple is expanded in turn and the results
 * are joined in a union iterator. toParamsForCluster turns arguments 1 and 2 into an OlapParams
 * holding a level, a distance or neither, plus a flag, and doEvalForMemberForCluster picks the
 * level-based or distance-based lookup on the member from them. An MDX null first argument gives
 * an empty set.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapSetFactory;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDescendantsFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "Descendants";
    /**
     * One to three arguments; position 2 is the flag option.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 3) {
        @Override
        public boolean isOption(int pos) {
            return pos == 2;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapDescendantsFunction() {
        super(NAME, ARGS);
    }


    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        var arg0 = args.getNonMissingArgEntity(context, 0, "member");

        if (arg0.isMdxNull()) {
            return OlapSetFactory.empty();
        }
        // Null when argument 0 is not a member, in which case it is read as a set.
        var member = args.toMemberIfApplicable(context, 0);
        if (member != null) {
            var params = toParamsForCluster(context, args);
            return doEvalForMemberForCluster(context, args, member, params);
        }
        var set = args.toSet(context, 0);
        return doEvalForSetForCluster(context, args, 0, set);
    }

    private OlapTupleSet<OlapMember> doEvalForMemberForCluster(GFContext context, GFFunctionArgs args, OlapMember member, OlapParams params) {
        // A distance of -1 marks that no distance was given: either a level was given or argument
        // 1 is missing, in which case the level is null too.
        if (params.distance == -1) {
            if (params.level != null) {
                // The level must belong to the member's own hierarchy (compared by identity);
                // otherwise DESCENDANTS_INVALID_LEVEL names both the level and the member.
                if (member.getHierarchy() != params.level.getHierarchy()) {
                    return (OlapTupleSet)args.onFunctionError(context, OlapErrorCode.DESCENDANTS_INVALID_LEVEL,
                            params.level.getUniqueName(args.getNameContext(context)),
                            member.getUniqueName(args.getNameContext(context)));
                }
            }
            // With argument 1 missing, the level is null and the flag defaults to
            // SELF_BEFORE_AFTER unless argument 2 sets it.
            return member.getDescendants(args.getMemberFilter(context), params.level, params.descFlag);
        }
        return member.getDescendants(args.getMemberFilter(context), params.distance, params.descFlag);
    }

    private OlapTupleSet<?> doEvalForSetForCluster(GFContext context, GFFunctionArgs args, int setArgNb, OlapTupleSet<? extends OlapTuple> set) {
        // Parameters are computed once and shared by every member of the set.
        var params = toParamsForCluster(context, args);
        List<OlapTupleSet<OlapMember>> allFilteredDescendants = new ArrayList<>();
        var members = set.getIterator(false);
        // The iterator is reset before the first next().
        members.reset();
        OlapTuple member;
        while ((member = members.next()) != null) {
            // Each tuple must hold exactly one member; the first one that doesn't ends the call
            // with a type-mismatch error on the set argument, and any descendants gathered so far
            // are dropped.
            if (member.getMemberCount() != 1) {
                return (OlapTupleSet) args.onFunctionArgTypeMismatchError(context, setArgNb, "set(member)",
                        member.getFriendlyTypeName());

            }
            var filteredDescendants =
                    doEvalForMemberForCluster(context, args, member.getMember(0), params);
            allFilteredDescendants.add(filteredDescendants);
        }
        // Per-member results are joined in the order the set delivered the members.
        var union =  OlapIteratorFactory.union(allFilteredDescendants, true);
        return OlapSetFactory.instance(union);
    }

    private OlapParams toParamsForCluster(GFContext context, GFFunctionArgs args) {
        OlapLevel level = null;
        int distance = -1;
        // Flag defaults: SELF_BEFORE_AFTER with no argument 1, SELF when argument 1 is given, and
        // argument 2 overrides both; for example Descendants(m, 2) yields distance 2 with flag
        // SELF.
        OlapOption descFlag = OlapOption.SELF_BEFORE_AFTER;
        if (!args.isMissingArg(1)) {
            var arg1 = args.getNonMissingArgEntity(context, 1, "numeric|level");
            // A level entity is taken as the level; anything else is evaluated as an integer
            // distance.
            if (arg1 instanceof OlapLevel) {
                level = (OlapLevel) arg1;
            }
            else {
                distance = args.toInteger(context, 1);
            }
            descFlag = OlapOption.SELF;
        }
        if (!args.isMissingArg(2)) {
            descFlag = toOptionForCluster(context, args, 2);
        }
        return new OlapParams(level, distance, descFlag);
    }

    private OlapOption toOptionForCluster(GFContext context, GFFunctionArgs args, int argNb) {
        // The flag is resolved against these eight options.
        var descFlag = args.toOption(context, argNb,
            OlapOption.SELF,
            OlapOption.AFTER,
            OlapOption.BEFORE,
            OlapOption.BEFORE_AND_AFTER,
            OlapOption.SELF_AND_AFTER,
            OlapOption.SELF_AND_BEFORE,
            OlapOption.SELF_BEFORE_AFTER,
            OlapOption.LEAVES
        );
        return descFlag;
    }

    /**
     * Holds the resolved arguments: level is null when not given and distance is -1 when not
     * given, so at most one of them is set.
     */
    private static class OlapParams {
        private final @Nullable OlapLevel level;
        private final int distance;
        private final OlapOption descFlag;

        private OlapParams(@Nullable OlapLevel level, int distance, OlapOption descFlag) {
            this.level = level;
            this.distance = distance;
            this.descFlag = descFlag;
        }
    }

}
