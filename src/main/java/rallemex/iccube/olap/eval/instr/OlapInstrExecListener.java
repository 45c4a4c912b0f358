/*
 * Callback contract for observing query evaluation. Each phase has a begin hook and an end hook:
 * the whole query, WITH, axes, cell values and properties, instruction preparation and execution,
 * graph-node execution, function arguments and fact aggregation or iteration. Many phases also
 * have an end-on-error hook that receives the RuntimeException raised. Hooks receive the objects
 * involved, such as the instruction, its prepared form, the node, the tuple or facts, and the
 * entity produced. A few single-event hooks report cached tuple values, default members, non-empty
 * crossjoin messages and stopped listening.
 */
package rallemex.iccube.olap.eval.instr;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.OlapResCell;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.eval.script.OlapScriptInstr;
import rallemex.iccube.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;

import org.jetbrains.annotations.Nullable;

public interface OlapInstrExecListener {
    /**
     * Shared constant available to every implementation; nothing in this interface reads it.
     */
    int LAMBDA_MAX_ITERATION = 25;

    void onIterableNode(final GFNode n);

    void beginQuery();

    void endQuery(final OlapMdxStatementEvalStatistics stats);

    void beginWith();

    void endWith();

    void endWithOnError(final RuntimeException ex);

    void beginAxes();

    void endAxes();

    void endAxesOnError(final RuntimeException ex);

    void beginCellsEval();

    void endCellsEval();

    /**
     * Receives the tuple being evaluated together with a result object and an array of further
     * tuples.
     */
    void beginCellValueEval(final OlapTuple tuple, final OlapEvalResultSi resultSi, final OlapTuple[] tuples);

    void endCellValueEval(final OlapEvalResultSi resultSi, final OlapEvalResultCellValue cellValue);

    void beginCellProperties();

    void endCellProperties();

    /**
     * Receives the cell's coordinates and ordinal, the created result cell and the value computed
     * for it.
     */
    void createCell(final int[] coord, final int ordinal, final OlapResCell olapResCell, final OlapEvalResultSi resultSi, final OlapEvalResultCellValue cellValue);

    void beginInstrPrepare(final OlapInstr instruction);

    /**
     * Receives the source instruction and its prepared counterpart together, so a listener can
     * pair them.
     */
    void endInstrPrepare(final OlapInstr instruction, final OlapPreparedInstr prepared);

    void endInstrPrepareOnError(final OlapInstr instruction, final RuntimeException rex);

    void beginInstrExecute(final OlapInstr instruction);

    void endInstrExecute(final OlapInstr instruction, final OlapEntity entity);

    void endInstrExecuteOnError(final OlapInstr instruction, final RuntimeException rex);

    void beginPreparedInstrExecute(final OlapPreparedInstr prepared);

    void endPreparedInstrExecute(final OlapPreparedInstr prepared, final OlapEntity entity);

    void endPreparedInstrExecuteOnError(final OlapPreparedInstr prepared, final RuntimeException rex);

    void beginNodeExecute(final boolean fromCache, final GFNode node);

    void endNodeExecute(final GFNode node, final OlapEntity entity);

    void endNodeExecuteOnError(final GFNode node, final RuntimeException rex);

    void beginFunctionArgEvaluation(final String function, final OlapFunctionArgumentType argType);

    void endFunctionArgEvaluation(final OlapEntity result);

    void endFunctionArgEvaluationOnError(final RuntimeException ex);

    void beginFunctionBodyEvaluation();

    void endFunctionBodyEvaluation();

    void beginFactTupleAggregation(final GFFactsEvalTuple facts);

    void endFactTupleAggregation(final GFFactsEvalTuple facts, final OlapScalarEntity result);

    void endFactTupleAggregationOnError(final GFFactsEvalTuple facts, final RuntimeException ex);

    void beginFactSetIteration();

    void endFactSetIteration();

    /**
     * The node may be null here and in the fact-set tuple iteration hooks below, so
     * implementations must accept a missing node.
     */
    void onFactSetTupleIteration(final @Nullable GFNode node);

    void onFactSetTupleIterationCompleted(final @Nullable GFNode node);

    void beginFactSetTupleIteration(final @Nullable GFNode node, final IOlapMembers members);

    /**
     * The result may also be null, besides the node.
     */
    void endFactSetTupleIteration(final @Nullable GFNode node, final IOlapMembers members, final @Nullable OlapEntity result);

    void beginFactSetTupleAggregation(final OlapMeasureMember measure, final GFFactsEvalTuple facts);

    void endFactSetTupleAggregation(final OlapMeasureMember measure, final GFFactsEvalTuple facts, final OlapScalarEntity aggregated);

    void onCachedTupleValue();

    void onDefaultMember(final OlapMember defaultMember);

    void onFastCrossjoinNonEmptyBehavior(final String message);

    /**
     * The node passed here may be null as well.
     */
    void onStoppedListening(@Nullable final GFNode node);

    void assertExecution(OlapScriptInstr instr);
}
