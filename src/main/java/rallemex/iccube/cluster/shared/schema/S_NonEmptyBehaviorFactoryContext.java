/*
 * Holds per-query state for deriving non-empty behavior. It keeps the statement context, the union
 * of the query's dimensionalities, a stack of calculated members being walked and a cache of
 * behaviors already derived. The factory pushes a member before deriving it, pops it afterwards,
 * reads the cache first and records each new result once.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.common.utils.CdMutableBoolean;
import rallemex.iccube.collection.OlapStack;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class S_NonEmptyBehaviorFactoryContext {
    /**
     * Access to the walk stack happens inside synchronized blocks on the stack.
     */
    private final OlapStack<OlapCalculatedMember> walkedCalcMembers = new OlapStack<>();

    private final OlapTupleDimensionality wholeDimensionality;
    private final OlapMdxStatementExecutionContext sContext;
    /**
     * Holds one derived behavior per calculated member, keyed by member.
     */
    private final Map<OlapCalculatedMember, S_NonEmptyBehavior> computed = new HashMap<>();

    public S_NonEmptyBehaviorFactoryContext(
            OlapMdxStatementExecutionContext sContext,
            OlapTupleDimensionality crossjoinDimensionality,
            @Nullable S_TupleDimensionality subSelectDimensionality,
            @Nullable OlapTupleDimensionality slicerDimensionality,
            @Nullable OlapTupleDimensionality defaultsNonAllDimensionality) {
        this.sContext = sContext;

        // Whole dimensionality is the crossjoin dimensionality unioned with each non-null
        // subselect, slicer and non-all-defaults dimensionality, in that order.
        OlapTupleDimensionality dim = crossjoinDimensionality;
        dim = subSelectDimensionality != null ? dim.union(subSelectDimensionality) : dim;
        dim = slicerDimensionality != null ? dim.union(slicerDimensionality) : dim;
        dim = defaultsNonAllDimensionality != null ? dim.union(defaultsNonAllDimensionality) : dim;

        this.wholeDimensionality = dim;
    }

    public OlapEngineRequestContext getRequestContext() {
        return sContext.getRequestContext();
    }

    /**
     * Only select statements are supported; each call returns what copyForNonEmptyBehaviorSetup
     * gives, and any other statement kind is an internal error.
     */
    public OlapMdxStatementExecutionContext getStatementContext() {
        if (sContext instanceof OlapSelectStatementExecutionContext) {
            return ((OlapSelectStatementExecutionContext) sContext).copyForNonEmptyBehaviorSetup();
        }

        throw new RuntimeException("internal error: unexpected statement context : " + sContext.getUsage());
    }

    /**
     * Only AUTO mode allows automatic derivation; with any other setting the factory uses ONE for
     * calculated members with no declared behavior.
     */
    public boolean isAuto() {
        OlapProperties props = sContext.getRequestProperties();
        S_NonEmptyBehaviorSetupMode mode = props.getNonEmptyBehaviorSetupMode();

        return mode == S_NonEmptyBehaviorSetupMode.AUTO;
    }

    public OlapTupleDimensionality getWholeDimensionality() {
        return wholeDimensionality;
    }

    /**
     * Returns null when there is no cycle. Otherwise it returns the frames visited up to and
     * including the first repeated member, whose last element is the member that closes the loop.
     * The member stays pushed in both cases.
     */
    @Nullable
    public List<OlapCalculatedMember> pushCalcMember(OlapCalculatedMember member) {
        CdMutableBoolean hasCycle = new CdMutableBoolean();
        List<OlapCalculatedMember> cycle = new ArrayList<>();

        synchronized (walkedCalcMembers) {
            walkedCalcMembers.push(member);
            // The visitor records each frame and stops at the first one already recorded, marking
            // a cycle.
            walkedCalcMembers.process(frame -> {
                if (cycle.contains(frame)) {
                    cycle.add(frame);
                    hasCycle.value = true;
                    return false;
                }

                cycle.add(frame);
                return true;
            });
        }

        if (hasCycle.value) {
            return cycle;
        }

        return null;
    }

    public void popCalcMember() {
        synchronized (walkedCalcMembers) {
            walkedCalcMembers.pop();
        }
    }

    @Nullable
    public S_NonEmptyBehavior getComputedNonEmptyBehavior(OlapCalculatedMember member) {
        return computed.get(member);
    }

    /**
     * Each member may be recorded only once per context; a second record is an internal error even
     * when the value is equal.
     */
    public void onNonEmptyBehaviorComputed(OlapCalculatedMember member, S_NonEmptyBehavior nonEmptyBehavior) {
        S_NonEmptyBehavior existing = computed.put(member, nonEmptyBehavior);

        if (existing != null) {
            throw new RuntimeException("internal error: unexpected non-empty-behavior [" + existing + "] vs. ["
                    + nonEmptyBehavior + "] for " + member.getUniqueNameX());
        }
    }
}
