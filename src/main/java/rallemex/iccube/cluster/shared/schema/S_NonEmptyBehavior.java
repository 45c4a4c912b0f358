/*
 * Describes a non-empty behavior in one of two forms. It is either one of three shared marker
 * objects (transparent, one, zero) or a list of nodes, each tied to a measure group and its
 * measures. Each marker is an anonymous subclass with an empty node list that overrides a single
 * is-test, while ordinary instances answer false to all three. Callers get markers from the static
 * factories, and code in this package builds node-based instances with the constructors.
 * asMdxResult returns a marker string or a text listing each group with its measures.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class S_NonEmptyBehavior {
    /**
     * Shared single instances. Since their node list is empty, hasAggregationWithRollupHierarchy
     * returns false for them and getNode throws.
     */
    private static final S_NonEmptyBehavior TRANSPARENT = new S_NonEmptyBehavior() {

        @Override
        public boolean isTransparent() {
            return true;
        }

        @Override
        public String toString() {
            return "(transparent)";
        }
    };

    private static final S_NonEmptyBehavior ONE = new S_NonEmptyBehavior() {

        @Override
        public boolean isOne() {
            return true;
        }

        @Override
        public String toString() {
            return "(one)";
        }
    };

    private static final S_NonEmptyBehavior ZERO = new S_NonEmptyBehavior() {

        @Override
        public boolean isZero() {
            return true;
        }

        @Override
        public String toString() {
            return "(zero)";
        }
    };

    private final List<S_NonEmptyBehaviorNode> nodes;

    S_NonEmptyBehavior() {
        this(Collections.emptyList());
    }

    S_NonEmptyBehavior(S_NonEmptyBehaviorNode node) {
        // Arrays.asList yields a fixed-size list, so nodes cannot be added to or removed from it.
        this(Arrays.asList(node));
    }

    S_NonEmptyBehavior(List<S_NonEmptyBehaviorNode> nodes) {
        this.nodes = nodes;
    }

    public static S_NonEmptyBehavior transparent() {
        return TRANSPARENT;
    }

    public static S_NonEmptyBehavior one() {
        return ONE;
    }

    public static S_NonEmptyBehavior zero() {
        return ZERO;
    }

    public boolean isTransparent() {
        return false;
    }

    public boolean isOne() {
        return false;
    }

    public boolean isZero() {
        return false;
    }

    /**
     * Returns true as soon as any node reports such an aggregation; logger and prefix are passed
     * on to each node, and an empty list gives false.
     */
    public boolean hasAggregationWithRollupHierarchy(@Nullable Logger logger, @Nullable String prefix) {
        for (S_NonEmptyBehaviorNode node : nodes) {
            if (node.hasAggregationWithRollupHierarchy(logger, prefix)) {
                return true;
            }
        }
        return false;
    }

    public List<S_NonEmptyBehaviorNode> getNodes() {
        return nodes;
    }

    /**
     * Compares each node's cluster ref with the group's ref using equals and returns the first
     * match. It throws when none matches, which includes every marker instance.
     */
    public S_NonEmptyBehaviorNode getNode(S_MeasureGroupDef measureGroupDef) {
        for (S_NonEmptyBehaviorNode node : nodes) {
            S_MeasureGroupRef ref = node.getMeasureGroupRef().getClusterRef();
            if(ref.equals(measureGroupDef.getRef())) {
                return node;
            }
        }

        throw new RuntimeException("internal error: missing measure group [" + measureGroupDef.getMeasureGroupName() + "]");
    }

    public OlapStringEntity asMdxResult() {
        // Markers are checked before the nodes, so they never reach the list rendering.
        if (isTransparent()) {
            return new OlapStringEntity("$transparent$");
        }

        if (isOne()) {
            return new OlapStringEntity("$one$");
        }

        if (isZero()) {
            return new OlapStringEntity("$zero$");
        }

        StringBuilder sb = new StringBuilder();

        for (S_NonEmptyBehaviorNode nonEmptyBehavior : nodes) {
            // A comma goes before every entry except the first.
            if (!sb.isEmpty()) {
                sb.append(",");
            }

            OlapFactMeasureGroupBaseManager measureGroupRef = nonEmptyBehavior.getMeasureGroupRef();
            sb.append(measureGroupRef.getMeasureGroupName());
            List<OlapMeasureMember> measures = nonEmptyBehavior.getMeasures();
            // The measure list is left out when it is null or empty. For example, group Sales with
            // measures a and b, followed by group Stock with none, gives "Sales(a,b),Stock".
            if (measures != null && !measures.isEmpty()) {
                sb.append(asMdxResult(measures));
            }
        }

        //noinspection unchecked
        OlapStringEntity res = new OlapStringEntity(sb.toString());
        return res;
    }

    /**
     * Joins each measure's getNameX with commas inside parentheses, for example "(a,b)".
     */
    private static String asMdxResult(List<OlapMeasureMember> measures) {
        StringBuilder sb = new StringBuilder("(");

        for (int ii = 0; ii < measures.size(); ii++) {
            OlapMeasureMember measure = measures.get(ii);
            if (ii > 0) {
                sb.append(",");
            }

            sb.append(measure.getNameX());
        }

        sb.append(")");

        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("(");
        for (int ii = 0; ii < nodes.size(); ii++) {
            S_NonEmptyBehaviorNode nonEmptyBehavior = nodes.get(ii);
            // The check is for a length above 1 because "(" is already in the buffer. Two nodes
            // give "(n1,n2)" and no nodes give "()"; markers override this and print their own
            // label.
            if (sb.length() > 1) {
                sb.append(",");
            }

            sb.append(nonEmptyBehavior);
        }

        sb.append(")");

        return sb.toString();
    }
}
