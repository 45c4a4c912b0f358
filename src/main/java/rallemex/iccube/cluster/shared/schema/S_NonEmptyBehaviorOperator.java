package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFCaseNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Combines the non-empty behaviors of the operands of an expression. ZERO (always empty) and
 * TRANSPARENT (no contribution) are neutral, ONE (may be non-empty anywhere) wins, and measure
 * group nodes are merged. The result covers every cell where the expression may be non-empty:
 * <ul>
 * <li>additive forms (+, -, CoalesceEmpty, ...) are non-empty where any operand is;</li>
 * <li>multiplicative forms (*, /, ...) are empty as soon as one operand is: ZERO wins there, and
 * as nodes only express a union, the nodes of both operands are kept;</li>
 * <li>conditional forms may take any branch, the conditions are not looked at.</li>
 * </ul>
 */
public abstract class S_NonEmptyBehaviorOperator {
    /**
     * Static helpers only.
     */
    private S_NonEmptyBehaviorOperator() {
    }

    public static S_NonEmptyBehavior plus(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws OlapNonEmptyBehaviorException {
        // A sum is non-empty where either side is.
        return union(left.nonEmptyBehavior(context), right.nonEmptyBehavior(context));
    }

    public static S_NonEmptyBehavior minus(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws OlapNonEmptyBehaviorException {
        return union(left.nonEmptyBehavior(context), right.nonEmptyBehavior(context));
    }

    public static S_NonEmptyBehavior multiply(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws OlapNonEmptyBehaviorException {
        // Intersect: a ZERO side makes the product ZERO, while a ONE or TRANSPARENT side leaves
        // the other side's behavior as it is.
        return intersect(left.nonEmptyBehavior(context), right.nonEmptyBehavior(context));
    }

    public static S_NonEmptyBehavior divide(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws OlapNonEmptyBehaviorException {
        return intersect(left.nonEmptyBehavior(context), right.nonEmptyBehavior(context));
    }

    /**
     * The alternate result is returned where the division cannot be done, so it is added to the
     * division's behavior.
     */
    public static S_NonEmptyBehavior divide(S_NonEmptyBehaviorFactoryContext context, GFNode numerator, GFNode denominator, @Nullable GFNode alternateResult) throws OlapNonEmptyBehaviorException {
        S_NonEmptyBehavior division = divide(context, numerator, denominator);
        if (alternateResult == null) {
            return division;
        }
        // For example, a division that is ZERO and an alternate with nodes gives the alternate's
        // nodes.
        return union(division, alternateResult.nonEmptyBehavior(context));
    }

    public static S_NonEmptyBehavior addN(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws OlapNonEmptyBehaviorException {
        return unionAll(context, args);
    }

    public static S_NonEmptyBehavior minusN(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws OlapNonEmptyBehaviorException {
        return unionAll(context, args);
    }

    public static S_NonEmptyBehavior coalesceEmpty(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws OlapNonEmptyBehaviorException {
        return unionAll(context, args);
    }

    public static S_NonEmptyBehavior divN(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws OlapNonEmptyBehaviorException {
        return intersectAll(context, args);
    }

    public static S_NonEmptyBehavior percN(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws OlapNonEmptyBehaviorException {
        return intersectAll(context, args);
    }

    public static S_NonEmptyBehavior iif(S_NonEmptyBehaviorFactoryContext context, GFNode condition, GFNode then, GFNode otherwise) throws OlapNonEmptyBehaviorException {
        // The condition is never evaluated; either branch may be taken.
        return union(then.nonEmptyBehavior(context), otherwise.nonEmptyBehavior(context));
    }

    /**
     * Without an ELSE, no matching WHEN gives an empty result.
     */
    public static S_NonEmptyBehavior searchCase(S_NonEmptyBehaviorFactoryContext context, GFCaseNode.WhenThen[] whenThens, @Nullable GFNode caseElse) throws OlapNonEmptyBehaviorException {
        // Starting from ZERO means a case with no ELSE and no WHEN is always empty.
        S_NonEmptyBehavior res = caseElse != null ? caseElse.nonEmptyBehavior(context) : S_NonEmptyBehavior.zero();
        for (GFCaseNode.WhenThen whenThen : whenThens) {
            res = union(res, whenThen.then.nonEmptyBehavior(context));
        }
        return res;
    }

    public static S_NonEmptyBehavior switchCase(S_NonEmptyBehaviorFactoryContext context, GFNode caseInput, GFCaseNode.WhenThen[] whenThens, @Nullable GFNode caseElse) throws OlapNonEmptyBehaviorException {
        // The case input only picks a branch, so it is ignored just like the conditions.
        return searchCase(context, whenThens, caseElse);
    }

    /**
     * The measure of the tuple decides. A member of a hierarchy used by the query (ONE) moves the
     * evaluation away from the current cell, so the tuple may then be non-empty anywhere.
     */
    public static S_NonEmptyBehavior tuple(S_NonEmptyBehaviorFactoryContext context, OlapTuple tuple) throws OlapNonEmptyBehaviorException {
        // Starts TRANSPARENT, so a tuple whose members contribute nothing stays TRANSPARENT.
        S_NonEmptyBehavior res = S_NonEmptyBehavior.transparent();
        for (int ii = 0, count = tuple.getMemberCount(); ii < count; ii++) {
            S_NonEmptyBehavior member = S_NonEmptyBehaviorFactory.createForMember(context, tuple.getMember(ii));
            // ONE ends the scan, because a later member cannot narrow it.
            if (member.isOne()) {
                return member;
            }
            if (!member.isTransparent()) {
                // The last non-transparent member wins: with two measures, the second one's
                // behavior is kept.
                res = member;
            }
        }
        return res;
    }

    /**
     * Only the two ends of the range are known here: measures lying between them may belong to
     * other measure groups, so a range over measures may be non-empty anywhere.
     */
    public static S_NonEmptyBehavior range(S_NonEmptyBehaviorFactoryContext context, GFNode left, GFNode right) throws OlapNonEmptyBehaviorException {
        S_NonEmptyBehavior res = union(left.nonEmptyBehavior(context), right.nonEmptyBehavior(context));
        // A result without nodes is returned as it is; any measure group node widens the result to
        // ONE.
        return res.getNodes().isEmpty() ? res : S_NonEmptyBehavior.one();
    }

    public static S_NonEmptyBehavior members(S_NonEmptyBehaviorFactoryContext context, List<OlapMember> members) throws OlapNonEmptyBehaviorException {
        // An empty list gives ZERO.
        S_NonEmptyBehavior res = S_NonEmptyBehavior.zero();
        for (OlapMember member : members) {
            res = union(res, S_NonEmptyBehaviorFactory.createForMember(context, member));
        }
        return res;
    }

    /**
     * Either side may be null (not known); null only when both are.
     */
    @Nullable
    public static S_NonEmptyBehavior merge(@Nullable S_NonEmptyBehavior left, @Nullable S_NonEmptyBehavior right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return union(left, right);
    }

    private static S_NonEmptyBehavior unionAll(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws OlapNonEmptyBehaviorException {
        // ZERO is the union's neutral start; no argument gives ZERO.
        S_NonEmptyBehavior res = S_NonEmptyBehavior.zero();
        for (GFNode arg : args) {
            res = union(res, arg.nonEmptyBehavior(context));
        }
        return res;
    }

    private static S_NonEmptyBehavior intersectAll(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws OlapNonEmptyBehaviorException {
        // Starts TRANSPARENT because ZERO would absorb every argument; no argument gives
        // TRANSPARENT.
        S_NonEmptyBehavior res = S_NonEmptyBehavior.transparent();
        for (GFNode arg : args) {
            res = intersect(res, arg.nonEmptyBehavior(context));
        }
        return res;
    }

    private static S_NonEmptyBehavior union(S_NonEmptyBehavior left, S_NonEmptyBehavior right) {
        // ONE is checked first, so ONE also beats ZERO.
        if (left.isOne() || right.isOne()) {
            return S_NonEmptyBehavior.one();
        }
        // ZERO and TRANSPARENT are both neutral here; when both sides are neutral, right is
        // returned.
        if (left.isZero() || left.isTransparent()) {
            return right;
        }
        if (right.isZero() || right.isTransparent()) {
            return left;
        }
        return mergeNodes(left, right);
    }

    private static S_NonEmptyBehavior intersect(S_NonEmptyBehavior left, S_NonEmptyBehavior right) {
        // ZERO is checked first, so ZERO times ONE is ZERO.
        if (left.isZero() || right.isZero()) {
            return S_NonEmptyBehavior.zero();
        }
        if (left.isOne() || left.isTransparent()) {
            return right;
        }
        if (right.isOne() || right.isTransparent()) {
            return left;
        }
        // Both sides have nodes: they are kept as a union, which may cover too much but never
        // misses a non-empty cell.
        return mergeNodes(left, right);
    }

    private static S_NonEmptyBehavior mergeNodes(S_NonEmptyBehavior left, S_NonEmptyBehavior right) {
        // Left nodes come first; the same node may appear twice in the list passed on.
        List<S_NonEmptyBehaviorNode> nodes = new ArrayList<>(left.getNodes());
        nodes.addAll(right.getNodes());
        return S_NonEmptyBehaviorFactory.createForMeasureGroupRefs(nodes);
    }
}
