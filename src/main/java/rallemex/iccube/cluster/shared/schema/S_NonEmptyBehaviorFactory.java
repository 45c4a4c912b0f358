/*
 * Builds non-empty-behavior descriptions for measures, plain members and calculated members, and
 * merges lists of measure-group nodes. createForMember picks a path by member type: a stored
 * measure maps to its own measure group, a plain member becomes one() or transparent() depending
 * on the context's whole dimensionality, and a calculated member uses its declared behavior or has
 * one derived by preparing its formula. Derivation goes through the factory context, which tracks
 * the calculated members being walked to detect cycles and caches each result. A calculated member
 * therefore needs a pushCalcMember/popCalcMember pair around the work, and its result is recorded
 * once.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.olap.component.context.OlapEngineRequestContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFNonEmptyBehaviorEvalContext;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorException;
import rallemex.iccube.olap.eval.select.context.OlapNonEmptyBehaviorStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class S_NonEmptyBehaviorFactory {
    /**
     * Cell properties use the same merge as measure-group references.
     */
    public static S_NonEmptyBehavior createForCellProperties(List<S_NonEmptyBehaviorNode> nodes) {
        return createForMeasureGroupRefs(nodes);
    }

    /**
     * Groups nodes by measure group and unions their measures, so the result has one node per
     * distinct group. For example (G1,[m2]), (G1,[m1]), (G2,[]) gives (G1,[m1,m2]) and (G2,[]);
     * measures are name-sorted by the node constructor. Node order follows HashMap iteration and
     * is not fixed. An empty input is rejected because a behavior needs at least one group.
     */
    public static S_NonEmptyBehavior createForMeasureGroupRefs(List<S_NonEmptyBehaviorNode> nodes) {
        if (nodes.isEmpty()) {
            throw new RuntimeException("internal error: inconsistent non-empty-behavior (missing measure groups)");
        }

        Map<OlapFactMeasureGroupBaseManager, Set<OlapMeasureMember>> factsMerged = new HashMap<>();

        for (S_NonEmptyBehaviorNode node : nodes) {
            OlapFactMeasureGroupBaseManager facts = node.getMeasureGroupRef();
            List<OlapMeasureMember> measures = node.getMeasures();

            // The entry is created even when this node has no measures, so a group listed only
            // without measures still appears in the result.
            Set<OlapMeasureMember> factsMeasures = factsMerged.computeIfAbsent(
                    facts, _facts -> new HashSet<>());

            // A null measure list counts as no measures; the group is kept.
            if (measures != null) {
                factsMeasures.addAll(measures);
            }
        }

        List<S_NonEmptyBehaviorNode> mergedNodes = new ArrayList<>();

        for (Map.Entry<OlapFactMeasureGroupBaseManager, Set<OlapMeasureMember>> entry : factsMerged.entrySet()) {
            OlapFactMeasureGroupBaseManager facts = entry.getKey();
            Set<OlapMeasureMember> measures = entry.getValue();

            // If another node for the same group brought measures, they win, and the group does
            // not become a measures-less node.
            if (!measures.isEmpty()) {
                // The set is copied into a fresh list because the node constructor sorts the list
                // it receives.
                mergedNodes.add(new S_NonEmptyBehaviorNode(facts, new ArrayList<>(measures)));
            } else {
                mergedNodes.add(new S_NonEmptyBehaviorNode(facts));
            }
        }

        return new S_NonEmptyBehavior(mergedNodes);
    }

    public static S_NonEmptyBehavior createForMembers(S_NonEmptyBehaviorFactoryContext context, List<OlapMember> members) throws OlapNonEmptyBehaviorException {
        return S_NonEmptyBehaviorOperator.members(context, members);
    }

    public static S_NonEmptyBehavior createForMember(S_NonEmptyBehaviorFactoryContext context, OlapMember member) throws OlapNonEmptyBehaviorException {
        // The calculated check comes first, so a calculated member is never handled as a stored
        // measure.
        if (member instanceof OlapCalculatedMember) {
            return createForCalculatedMeasure(context, (OlapCalculatedMember) member);
        } else if (member instanceof OlapMeasureMember) {
            return createForMeasure((OlapMeasureMember) member);
        } else {
            OlapTupleDimensionality wholeDimensionality = context.getWholeDimensionality();

            // A non-measure member on a hierarchy inside the query's combined dimensionality gives
            // one(); any other gives transparent().
            if (wholeDimensionality.isIn(member.getHierarchy())) {
                return S_NonEmptyBehavior.one();
            }

            return S_NonEmptyBehavior.transparent();
        }
    }

    public static S_NonEmptyBehavior createForMeasure(OlapMeasureMember member) throws OlapNonEmptyBehaviorException {
        OlapFactMeasureGroupBaseManager measureGroupRef = member.getMeasureGroupForNonEmptyBehavior();

        // A measure with no measure group cannot be mapped to facts, so this fails with a checked
        // exception rather than guessing.
        if (measureGroupRef == null) {
            OlapLoggers.MDX_EVALUATION.warn("[mdx] missing measure group for measure [" + member.getNameX() + "]");
            throw new OlapNonEmptyBehaviorException("missing measure group for measure [" + member.getNameX() + "]");
        }

        return new S_NonEmptyBehavior(new S_NonEmptyBehaviorNode(measureGroupRef, member));
    }

    /**
     * Resolution order: a behavior declared on the member; ONE when setup mode is not AUTO; the
     * context cache; otherwise derivation from the formula. Only derived results are checked for
     * transparency and cached.
     */
    private static S_NonEmptyBehavior createForCalculatedMeasure(S_NonEmptyBehaviorFactoryContext context, OlapCalculatedMember member) throws OlapNonEmptyBehaviorException {
        S_NonEmptyBehavior nonEmptyBehavior;

        S_NonEmptyBehavior nonEmptyBehaviorD = member.getDefinedNonEmptyBehavior();

        if (nonEmptyBehaviorD != null) {
            nonEmptyBehavior = nonEmptyBehaviorD;
        } else {
            if (!context.isAuto()) {
                OlapLoggers.MDX_EVALUATION.warn(
                        "[mdx] non empty behavior calculation not specified for calc. member " +
                                "(icCube.nonEmptyBehaviorSetupMode=MANUAL) : ONE");

                return S_NonEmptyBehavior.one();
            }

            // Pushing the member onto the walk stack reveals whether it is already being derived
            // further up, such as A referencing B referencing A.
            List<OlapCalculatedMember> cycle = context.pushCalcMember(member);

            if (cycle != null) {
                OlapLoggers.MDX_EVALUATION.warn(
                        "[mdx] non empty behavior calculation error (cycle) for the calc. member : " +
                                member.getUniqueName(OlapNameContext.DEFAULT_VALUES) + " cycle : " + createCycleError(cycle));
                throw new OlapNonEmptyBehaviorException("non empty behavior calculation error (cycle) for calc. member");
            }

            // The finally block pops the member on success and on failure, so the walk stack
            // matches the recursion depth.
            try {
                S_NonEmptyBehavior neb = context.getComputedNonEmptyBehavior(member);

                if (neb != null) {
                    nonEmptyBehavior = neb;
                } else {
                    if (member.isDefinedAtSelectStatementLevel()) {
                        nonEmptyBehavior = createForCalculatedMeasureSelectLevel(context, member);
                    } else {
                        nonEmptyBehavior = createForCalculatedMeasureSchemaLevel(context, member);
                    }

                    // A transparent result cannot stand as a calculated member's behavior, so
                    // derivation fails instead of caching it.
                    if (nonEmptyBehavior.isTransparent()) {
                        OlapLoggers.MDX_EVALUATION.warn(
                                "[mdx] $transparent$ non empty behavior not supported for calc. member : " +
                                        member.getUniqueName(OlapNameContext.DEFAULT_VALUES));
                        throw new OlapNonEmptyBehaviorException("$transparent$ non empty behavior not supported for calc. member");
                    }

                    OlapLoggers.MDX_EVALUATION.debug("[mdx] NON EMPTY BEHAVIOR computed for calc. " +
                            "member : " + member.getUniqueName(OlapNameContext.DEFAULT_VALUES) + " : " +
                            nonEmptyBehavior.asMdxResult());

                    // Caching here means later lookups in the same context reuse this result; the
                    // cache check above keeps this from running twice for one member.
                    context.onNonEmptyBehaviorComputed(member, nonEmptyBehavior);
                }
            } finally {
                context.popCalcMember();
            }
        }

        return nonEmptyBehavior;
    }

    /**
     * Schema-level members are prepared in a new statement context built only from the request,
     * its engine properties and the select statement's schema and cube. Other statement kinds are
     * rejected.
     */
    private static S_NonEmptyBehavior createForCalculatedMeasureSchemaLevel(S_NonEmptyBehaviorFactoryContext context, OlapCalculatedMember member) throws OlapNonEmptyBehaviorException {
        if (member.isDefinedAtSelectStatementLevel()) {
            throw new RuntimeException("internal error: SELECT calc. member : "
                    + member.getUniqueName(OlapNameContext.DEFAULT_VALUES));
        }

        OlapEngineRequestContext requestContext = context.getRequestContext();

        OlapMdxStatementExecutionContext statementContext = context.getStatementContext();

        if (statementContext instanceof OlapSelectStatementExecutionContext) {
            OlapSchema schema = ((OlapSelectStatementExecutionContext) statementContext).getSchema();
            OlapCube cube = ((OlapSelectStatementExecutionContext) statementContext).getCube();

            OlapNonEmptyBehaviorStatementExecutionContext sContext = new OlapNonEmptyBehaviorStatementExecutionContext(
                    requestContext,
                    requestContext.getOlapEngineProperties(),
                    schema,
                    cube);

            return doCreateNonEmptyBehavior(context, sContext, member);
        } else {
            OlapLoggers.MDX_EVALUATION.warn("[mdx] non empty behavior not supported for calc. member : "
                    + member.getUniqueName(OlapNameContext.DEFAULT_VALUES) + " unexpected statement context: "
                    + statementContext.getUsage());
            throw new OlapNonEmptyBehaviorException("non empty behavior not supported for calc. member");
        }
    }

    /**
     * Select-level members are prepared against the statement context the factory context
     * supplies.
     */
    private static S_NonEmptyBehavior createForCalculatedMeasureSelectLevel(S_NonEmptyBehaviorFactoryContext context, OlapCalculatedMember member) throws OlapNonEmptyBehaviorException {
        if (!member.isDefinedAtSelectStatementLevel()) {
            throw new RuntimeException("internal error: SCHEMA calc. member : "
                    + member.getUniqueName(OlapNameContext.DEFAULT_VALUES));
        }

        OlapMdxStatementExecutionContext sContext = context.getStatementContext();

        return doCreateNonEmptyBehavior(context, sContext, member);
    }

    /**
     * Prepares the formula in a non-empty-behavior evaluation context, builds its GF tree and asks
     * the root node for its behavior, handing on the factory context. Any RuntimeException along
     * the way is logged and becomes OlapNonEmptyBehaviorException with the same message, so
     * callers only handle the checked exception.
     */
    private static S_NonEmptyBehavior doCreateNonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context,
            OlapMdxStatementExecutionContext sContext,
            OlapCalculatedMember member) throws OlapNonEmptyBehaviorException {
        try {
            OlapNonEmptyBehaviorEvaluationContext eContext = new OlapNonEmptyBehaviorEvaluationContext(sContext);

            IOlapPrepareContext pContext = new GFNonEmptyBehaviorEvalContext(eContext);

            OlapInstr formula = member.getFormula();
            OlapPreparedInstr formulaInstr = formula.prepare(pContext);

            GFNode formulaNode = formulaInstr.buildGFTree(new GFNodeBuildContext(false), true);

            return formulaNode.nonEmptyBehavior(context);
        } catch (RuntimeException ex) {
            OlapLoggers.MDX_EVALUATION.warn("[mdx] could not create the non empty behavior", ex);
            throw new OlapNonEmptyBehaviorException(ex.getMessage());
        }
    }

    /**
     * Formats the walked members for the log message as " -> a -> b -> a)", each name prefixed by
     * an arrow, with ")" at the end.
     */
    private static String createCycleError(List<OlapCalculatedMember> cycle) {
        OlapNameContext nameContext = OlapNameContext.DEFAULT_VALUES;

        StringBuilder sb = new StringBuilder();

        for (OlapCalculatedMember member : cycle) {
            sb.append(" -> ");
            sb.append(member.getUniqueName(nameContext));
        }

        sb.append(")");
        return sb.toString();
    }
}
