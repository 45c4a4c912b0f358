/*
 * Builds a tree of debug nodes that mirrors one MDX query evaluation, as the engine calls this
 * listener with matching begin/end pairs. The currentNode cursor works as a stack: each begin
 * creates a node under the cursor and moves the cursor onto it, and each end checks the node's
 * type, records a value or error, calls onEnd and steps back to the parent. Fact-set iterations
 * over registered iterable graph nodes are kept in a side map, outside that stack. endQuery then
 * reshapes the finished tree, adds per-calculated-member timing and grafts those side trees in.
 * After that, getRoot and toInfo expose the result.
 */
package rallemex.iccube.olap.goodies.debugger;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.OlapResCell;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFCalcMemberEvalNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.iccube.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;
import rallemex.iccube.olap.eval.result.OlapEvalResultCellValue;
import rallemex.iccube.olap.eval.result.OlapEvalResultSi;
import rallemex.iccube.olap.eval.script.OlapScriptInstr;
import rallemex.iccube.olap.eval.select.OlapStatementInstr;
import rallemex.iccube.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugAxesNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugCalcMemberNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugCellNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugCellPropertiesNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugCellValueNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugCellsNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugFactSetIterationNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugFactSetTupleAggregationNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugFactSetTupleIterationNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugFactTupleAggregationNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugFunctionArgEvaluationNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugFunctionBodyEvaluationNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugInstrNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugInstrPrepareNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugLambdaTruncatedNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugNodeNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugPerfNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugPerfNodes;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugPreparedInstrNode;
import rallemex.iccube.olap.goodies.debugger.model.OlapMdxDebugWithNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugNodeCollector implements OlapInstrExecListener
{
	/**
	 * Iterable graph nodes registered through onIterableNode, each mapped to a detached node (null
	 * parent). That node holds at most one fact-set iteration child, which collects tuple
	 * iterations reported for that graph node wherever the cursor happens to be.
	 */
	private final Map<GFNode, OlapMdxDebugNodeNode> iterableNodes = new HashMap<>();

	/**
	 * Saves the cursor while an iterable tuple iteration is open, and restores it at the matching
	 * end. It holds one value only, so iterable tuple iterations must not nest inside each other.
	 */
	private OlapMdxDebugNode iCurrentNode;
	/**
	 * Set by the first begin call that finds the cursor null: instruction prepare, instruction
	 * execute, prepared instruction execute or graph node execute. All later nodes hang below it.
	 */
	private OlapMdxDebugNode root;
	/**
	 * Cursor on the innermost open node. It is null before the first begin and again once the root
	 * node has ended, so the on* notifications below ignore events outside any node.
	 */
	private OlapMdxDebugNode currentNode;
	private int count;

	public void incrementNodeCount()
	{
		this.count++;
	}

	/**
	 * Every tree read (endQuery, createCells, toInfo, the slicer, sub-select and cells lookups)
	 * goes through here, so none of them can run before a root exists.
	 */
	public OlapMdxDebugNode getRoot()
	{
		if (this.root == null)
			throw new CdRuntimeException("Missing root node!");

		// When the recorded root is a script, the tree shown is its first child, the single
		// statement that assertExecution allows.
		if (this.root.isScript() && this.root.getChildrenCount() > 0)
			return this.root.getChild(0);

		return this.root;
	}

	/**
	 * The node is created with a null parent, so it stays outside the tree until endQuery may
	 * graft its iterations in.
	 */
	@Override
	public void onIterableNode(GFNode node)
	{
		iterableNodes.put(node, new OlapMdxDebugNodeNode(this, null, node, false));
	}

	@Override
	public void beginQuery()
	{}

	/**
	 * Post-processing runs in a fixed order. Sub-select and slicer move first, then cells go last,
	 * then empty top-level nodes are pruned, so that pruning sees the final top-level layout. The
	 * fix passes and stats follow, then the perf summary, so the perf summary sees the fixed tree.
	 * Iterable side trees are grafted in last.
	 */
	@Override
	public void endQuery(OlapMdxStatementEvalStatistics stats)
	{
		final OlapMdxDebugNode myRoot = getRoot();

		// Sub-select is moved before slicer, so when both exist and each is moved to myRoot, the
		// slicer ends up after the sub-select, assuming moveToNode appends.
		final OlapMdxDebugNode subSelectNode = getTopLevelSubSelectNode();
		if (subSelectNode != null)
			subSelectNode.moveToNode(myRoot);

		final OlapMdxDebugNode slicerNode = getTopLevelSlicerNode();
		if (slicerNode != null)
			slicerNode.moveToNode(myRoot);

		final OlapMdxDebugCellsNode cellsNode = getCellsNode();
		if (cellsNode != null)
			cellsNode.moveLast();

		// Empty nodes are gathered first and removed afterwards, because removing them while
		// iterating getChildren would change the list being walked.
		List<OlapMdxDebugNode> emptyTopLevelNodes = new ArrayList<>();
		for (OlapMdxDebugNode topLevelNode : myRoot.getChildren())
		{
			if (topLevelNode.hasChildren())
				continue;

			emptyTopLevelNodes.add(topLevelNode);
		}
		for (OlapMdxDebugNode emptyTopLevelNode : emptyTopLevelNodes)
			emptyTopLevelNode.remove();

		myRoot.fixTupleNodes();
		myRoot.fixOnDemandNodes();
		myRoot.fixPreparedAxisNodes();
		myRoot.addStats(stats);

		addPerf(myRoot);

		// A side tree is grafted only when it holds exactly one child and that child is a fact-set
		// iteration node. It is grafted under the node that lookupNode finds for the same graph
		// node, and adoptChildren moves the iteration node there. Side trees with no matching node
		// in the tree are dropped.
		for (Map.Entry<GFNode, OlapMdxDebugNodeNode> entry : iterableNodes.entrySet())
		{
			final GFNode iNodeGF = entry.getKey();
			final OlapMdxDebugNodeNode iNode = entry.getValue();
			if (iNode.getChildrenCount() != 1)
				continue;

			final OlapMdxDebugNode iterationNode = iNode.getChild(0);
			if (!(iterationNode instanceof OlapMdxDebugFactSetIterationNode))
				continue;

			final OlapMdxDebugNode fCall = myRoot.lookupNode(iNodeGF);
			if (fCall != null)
				fCall.adoptChildren(iNode);
		}
	}

	/**
	 * Walks the whole tree and groups every calculated-member node by its OlapCalculatedMember.
	 * Nodes for the same member share one perf node, which is created under perfRoot on first
	 * sight. The perf root is then handed to myRoot.
	 */
	private void addPerf(OlapMdxDebugNode myRoot)
	{
		final Map<OlapCalculatedMember, OlapMdxDebugPerfNode> map = new HashMap<>();
		final OlapMdxDebugPerfNodes perfRoot = new OlapMdxDebugPerfNodes(this, null);

		myRoot.visitNodes(node -> {
			if (node instanceof OlapMdxDebugCalcMemberNode calcMemberNode)
			{
				// computeIfAbsent makes one perf node per distinct calculated member. A member
				// evaluated three times adds three calc-member nodes to the same perf node.
				OlapMdxDebugPerfNode perfNode = map.computeIfAbsent(calcMemberNode.getCalculatedMember(), t -> new OlapMdxDebugPerfNode(this, perfRoot));
				perfNode.addPerfNode(calcMemberNode);
			}
			return true;
		});

		// Sorts descending. Perf nodes with total times 30, 120 and 5 end up in the order 120, 30,
		// 5. Any pair that is not two perf nodes falls back to comparing exec time, also largest
		// first.
		perfRoot.sortChildren((o1, o2) -> {
			if (o1 instanceof OlapMdxDebugPerfNode && o2 instanceof OlapMdxDebugPerfNode)
			{
				final OlapMdxDebugPerfNode node1 = (OlapMdxDebugPerfNode) o1;
				final OlapMdxDebugPerfNode node2 = (OlapMdxDebugPerfNode) o2;
				return Long.compare(node2.getTotalTime(), node1.getTotalTime());
			}
			return Long.compare(o2.getExecTimeMillis(), o1.getExecTimeMillis());
		});

		perfRoot.setRoot(myRoot);
	}

	@Override
	public void beginWith()
	{
		currentNode = new OlapMdxDebugWithNode(this, currentNode);
	}

	/**
	 * Every end method follows the same pattern. The open node must be of the type its begin
	 * created; if it is not, the begin/end calls are out of step and a programming exception is
	 * raised before the cursor moves.
	 */
	@Override
	public void endWith()
	{
		if (!(currentNode instanceof OlapMdxDebugWithNode))
			throw new CdProgrammingException("Debugger : endWith does not match beginWith");

		currentNode.onEnd();
		currentNode = currentNode.getParent();
	}

	/**
	 * No error is recorded for a with block: the error path just closes the node the same way as a
	 * normal end.
	 */
	@Override
	public void endWithOnError(RuntimeException ex)
	{
		endWith();
	}

	@Override
	public void beginAxes()
	{
		currentNode = new OlapMdxDebugAxesNode(this, currentNode);
	}

	@Override
	public void endAxes()
	{
		if (!(currentNode instanceof OlapMdxDebugAxesNode))
			throw new CdProgrammingException("Debugger : endAxes does not match beginAxes");

		currentNode.onEnd();
		currentNode = currentNode.getParent();
	}

	@Override
	public void endAxesOnError(RuntimeException ex)
	{
		endAxes();
	}

	@Override
	public void beginCellsEval()
	{
		currentNode = new OlapMdxDebugCellsNode(this, currentNode);
	}

	@Override
	public void endCellsEval()
	{
		if (!(currentNode instanceof OlapMdxDebugCellsNode))
			throw new CdProgrammingException("Debugger : endCellsEval does not match beginCellsEval");

		currentNode.onEnd();
		currentNode = currentNode.getParent();
	}

	/**
	 * The node keeps Si, the cell tuples and the evaluated tuple. createCell later copies them
	 * into the cell node that replaces this one in the cells tree.
	 */
	@Override
	public void beginCellValueEval(OlapTuple tuple, OlapEvalResultSi Si, OlapTuple[] cellTuples)
	{
		currentNode = new OlapMdxDebugCellValueNode(this, currentNode, Si, cellTuples, tuple);
	}

	@Override
	public void endCellValueEval(OlapEvalResultSi Si, OlapEvalResultCellValue cellValue)
	{
		if (!(currentNode instanceof OlapMdxDebugCellValueNode))
			throw new CdProgrammingException("Debugger : endCellValueEval does not match beginCellValueEval");

		final OlapMdxDebugCellValueNode node = (OlapMdxDebugCellValueNode) currentNode;
		// Besides the node type, the Si passed to the end must equal the one given at begin, which
		// catches a cell value end paired with the wrong begin.
		if (!Si.equals(node.getSi()))
			throw new CdProgrammingException("Debugger : endCellValueEval Si[] does not match beginCellValueEval Si[]");

		node.addCellValue(cellValue);
		node.onEnd();
		currentNode = currentNode.getParent();
	}

	@Override
	public void beginCellProperties()
	{
		currentNode = new OlapMdxDebugCellPropertiesNode(this, currentNode);
	}

	/**
	 * The properties node is timed and closed like any other, then cut out of its parent.
	 * Cell-property evaluation therefore never shows in the final tree, though it nested normally
	 * while open.
	 */
	@Override
	public void endCellProperties()
	{
		if (!(currentNode instanceof OlapMdxDebugCellPropertiesNode))
			throw new CdProgrammingException("Debugger : endCellProperties does not match beginCellProperties");

		final OlapMdxDebugNode cellPropertiesNode = currentNode;
		currentNode.onEnd();
		currentNode = currentNode.getParent();
		if (currentNode != null)
			currentNode.removeChild(cellPropertiesNode);
	}

	/**
	 * Requires a cells node directly under the root, that is after beginCellsEval has run under
	 * it. The tidy table itself is handed on to that node unchanged.
	 */
	public void createCells(OlapResMdxTidyTable tidy)
	{
		final OlapMdxDebugCellsNode cellsNode = getCellsNode();
		if (cellsNode == null)
			throw new CdProgrammingException("internal error: create cells inconsistency (null)");

		cellsNode.createCells(tidy);
	}

	/**
	 * Turns one evaluated cell value node into a cell node, after checking four things. The cells
	 * node must exist, a value node must match cellValueSi, the cell ordinal must equal the given
	 * ordinal, and a non-empty value must be the same object the value node recorded.
	 */
	@Override
	public void createCell(int[] Si, int ordinal, OlapResCell cell, OlapEvalResultSi cellValueSi, OlapEvalResultCellValue cellValue)
	{
		final OlapMdxDebugCellsNode cellsNode = getCellsNode();
		if (cellsNode == null)
			throw new CdProgrammingException("internal error: create cell inconsistency (null)");

		final OlapMdxDebugCellValueNode cellValueNode = cellsNode.getCellValueNode(cellValueSi);
		if (cellValueNode == null)
			throw new CdProgrammingException("internal error: create cell inconsistency (Si)");

		if (cell.getOrdinal() != ordinal)
			throw new CdProgrammingException("internal error: create cell inconsistency (ordinal)");

		// An empty value skips the identity check, so empty cells may share a value node whose
		// recorded value is a different object.
		if (!cellValue.isEmpty() && cellValue != cellValueNode.getCellValue())
			throw new CdProgrammingException("internal error: create cell inconsistency (value)");

		// The cell node is created without a parent, with the value node's timing, tuples and
		// default members. It takes over the value node's children, so the evaluation subtree now
		// hangs under the cell.
		final OlapMdxDebugCellNode cellNode = new OlapMdxDebugCellNode(this, null, cellValueNode.getStartTime(), cellValueNode.getEndTime(), Si, cellValueNode.getCellTuples(), cellValueNode.getTuple(), cellValueNode.getDefaultMembers(), cell);
		cellNode.adoptChildren(cellValueNode);
		cellNode.onCachedTupleValue(cellValueNode.isEvalCached());

		// Si decides where in the cells tree the new node is placed.
		cellsNode.addCellToTree(Si, cellNode);
	}

	/**
	 * Like the other instruction begins, this can start the whole tree: with no open node the new
	 * node becomes the root.
	 */
	@Override
	public void beginInstrPrepare(OlapInstr instr)
	{
		final OlapMdxDebugInstrPrepareNode instrNode = new OlapMdxDebugInstrPrepareNode(this, currentNode, instr);
		if (currentNode == null)
			this.root = instrNode;
		currentNode = instrNode;
	}

	@Override
	public void endInstrPrepare(OlapInstr instr, OlapPreparedInstr pInstr)
	{
		if (!(currentNode instanceof OlapMdxDebugInstrPrepareNode))
			throw new CdProgrammingException("Debugger : endInstrPrepare does not match enterExecute");

		final OlapMdxDebugInstrPrepareNode instrNode = (OlapMdxDebugInstrPrepareNode) currentNode;
		// matchInstr checks that this end belongs to the instruction that opened the node, not
		// just to some node of the same type.
		if (!instrNode.matchInstr(instr))
			throw new CdProgrammingException("Debugger : endInstrPrepare does not match beginInstrPrepare (unexpected instr.)");

		instrNode.addResult(pInstr);
		instrNode.onEnd();
		currentNode = instrNode.getParent();
	}

	/**
	 * Records the exception on the node instead of a prepared result. The node still gets onEnd,
	 * so its timing is closed and the cursor returns to the parent.
	 */
	@Override
	public void endInstrPrepareOnError(OlapInstr instr, RuntimeException ex)
	{
		if (!(currentNode instanceof OlapMdxDebugInstrPrepareNode))
			throw new CdProgrammingException("Debugger : endInstrPrepareOnError does not match beginInstrPrepare", ex);

		final OlapMdxDebugInstrPrepareNode instrNode = (OlapMdxDebugInstrPrepareNode) currentNode;
		if (!instrNode.matchInstr(instr))
			throw new CdProgrammingException("Debugger : endInstrPrepareOnError does not match beginInstrPrepare (unexpected instr.)", ex);

		instrNode.addError(ex);
		instrNode.onEnd();
		currentNode = currentNode.getParent();
	}

	@Override
	public void beginInstrExecute(OlapInstr instr)
	{
		final OlapMdxDebugInstrNode instrNode = new OlapMdxDebugInstrNode(this, currentNode, instr);
		if (currentNode == null)
			this.root = instrNode;
		currentNode = instrNode;
	}

	@Override
	public void endInstrExecute(OlapInstr instr, OlapEntity entity)
	{
		if (!(currentNode instanceof OlapMdxDebugInstrNode))
			throw new CdProgrammingException("Debugger : endInstrExecute does not match enterExecute");

		final OlapMdxDebugInstrNode instrNode = (OlapMdxDebugInstrNode) currentNode;
		if (!instrNode.matchInstr(instr))
			throw new CdProgrammingException("Debugger : endInstrExecute does not match beginInstrExecute (unexpected instr.)");

		instrNode.addResult(entity);
		instrNode.onEnd();
		currentNode = instrNode.getParent();
	}

	@Override
	public void endInstrExecuteOnError(OlapInstr instr, RuntimeException ex)
	{
		if (!(currentNode instanceof OlapMdxDebugInstrNode))
			throw new CdProgrammingException("Debugger : endInstrExecuteOnError does not match beginInstrExecute", ex);

		final OlapMdxDebugInstrNode instrNode = (OlapMdxDebugInstrNode) currentNode;
		if (!instrNode.matchInstr(instr))
			throw new CdProgrammingException("Debugger : endInstrExecuteOnError does not match beginInstrExecute (unexpected instr.)", ex);

		instrNode.addError(ex);
		instrNode.onEnd();
		currentNode = currentNode.getParent();
	}

	@Override
	public void beginPreparedInstrExecute(OlapPreparedInstr instr)
	{
		final OlapMdxDebugPreparedInstrNode instrNode = new OlapMdxDebugPreparedInstrNode(this, currentNode, instr);
		if (currentNode == null)
			this.root = instrNode;
		currentNode = instrNode;
	}

	@Override
	public void endPreparedInstrExecute(OlapPreparedInstr instr, OlapEntity entity)
	{
		if (!(currentNode instanceof OlapMdxDebugPreparedInstrNode))
			throw new CdProgrammingException("Debugger : endInstrExecute does not match enterExecute");

		final OlapMdxDebugPreparedInstrNode instrNode = (OlapMdxDebugPreparedInstrNode) currentNode;
		if (!instrNode.matchInstr(instr))
			throw new CdProgrammingException("Debugger : endPreparedInstrExecute does not match beginPreparedInstrExecute (unexpected instr.)");

		instrNode.addResult(entity);
		instrNode.onEnd();
		currentNode = instrNode.getParent();
	}

	@Override
	public void endPreparedInstrExecuteOnError(OlapPreparedInstr instr, RuntimeException ex)
	{
		if (!(currentNode instanceof OlapMdxDebugPreparedInstrNode))
			throw new CdProgrammingException("Debugger : endPreparedInstrExecuteOnError does not match beginPreparedInstrExecute", ex);

		final OlapMdxDebugPreparedInstrNode instrNode = (OlapMdxDebugPreparedInstrNode) currentNode;
		if (!instrNode.matchInstr(instr))
			throw new CdProgrammingException("Debugger : endPreparedInstrExecuteOnError does not match beginPreparedInstrExecute (unexpected instr.)", ex);

		instrNode.addError(ex);
		instrNode.onEnd();
		currentNode = currentNode.getParent();
	}

	/**
	 * Calculated-member evaluation nodes are turned into calc-member debug nodes, which addPerf
	 * later groups. Any other graph node gets a generic node that keeps the onDemand flag.
	 */
	@Override
	public void beginNodeExecute(boolean onDemand, GFNode node)
	{
		if (node instanceof GFCalcMemberEvalNode)
		{
			beginCalculatedMember(node, ((GFCalcMemberEvalNode) node).getCalcMember());
			return;
		}

		final OlapMdxDebugNodeNode instrNode = new OlapMdxDebugNodeNode(this, currentNode, node, onDemand);
		if (currentNode == null)
			this.root = instrNode;
		currentNode = instrNode;
	}

	@Override
	public void endNodeExecute(GFNode node, OlapEntity entity)
	{
		// The entity is cast to a scalar for calculated members, so their evaluation is expected
		// to return an OlapScalarEntity.
		if (node instanceof GFCalcMemberEvalNode)
		{
			endCalculatedMember(node, ((GFCalcMemberEvalNode) node).getCalcMember(), (OlapScalarEntity) entity);
			return;
		}

		if (!(currentNode instanceof OlapMdxDebugNodeNode))
			throw new CdProgrammingException("Debugger : endInstrExecute does not match enterExecute");

		final OlapMdxDebugNodeNode instrNode = (OlapMdxDebugNodeNode) currentNode;
		if (!instrNode.isMatchingNode(node))
			throw new CdProgrammingException("Debugger : endNodeExecute does not match beginNodeExecute (unexpected instr.)");

		instrNode.addResult(entity);
		instrNode.onEnd();
		currentNode = instrNode.getParent();
	}

	@Override
	public void endNodeExecuteOnError(GFNode node, RuntimeException ex)
	{
		if (node instanceof GFCalcMemberEvalNode)
		{
			endCalculatedMemberOnError(node, ((GFCalcMemberEvalNode) node).getCalcMember(), ex);
			return;
		}

		if (!(currentNode instanceof OlapMdxDebugNodeNode))
			throw new CdProgrammingException("Debugger : endNodeExecuteOnError does not match beginNodeExecute", ex);

		final OlapMdxDebugNodeNode instrNode = (OlapMdxDebugNodeNode) currentNode;
		if (!instrNode.isMatchingNode(node))
			throw new CdProgrammingException("Debugger : endNodeExecuteOnError does not match beginNodeExecute (unexpected instr.)", ex);

		instrNode.addError(ex);
		instrNode.onEnd();
		currentNode = currentNode.getParent();
	}

	/**
	 * The graph node argument is not stored. Only the calculated member reaches the debug node,
	 * and addPerf uses it as the grouping key.
	 */
	private void beginCalculatedMember(GFNode node, OlapCalculatedMember member)
	{
		currentNode = new OlapMdxDebugCalcMemberNode(this, currentNode, member);
	}

	private void endCalculatedMember(GFNode node, OlapCalculatedMember member, OlapScalarEntity value)
	{
		if (!(currentNode instanceof OlapMdxDebugCalcMemberNode))
			throw new CdProgrammingException("Debugger : endCalculatedMember does not match beginCalculatedMember");

		final OlapMdxDebugCalcMemberNode debuggerCalculatedMember = (OlapMdxDebugCalcMemberNode) currentNode;
		debuggerCalculatedMember.setValue(value);
		currentNode.onEnd();
		currentNode = currentNode.getParent();
	}

	private void endCalculatedMemberOnError(GFNode node, OlapCalculatedMember member, Throwable ex)
	{
		if (!(currentNode instanceof OlapMdxDebugCalcMemberNode))
			throw new CdProgrammingException("Debugger : endCalculatedMemberOnError does not match beginCalculatedMember", ex);

		final OlapMdxDebugCalcMemberNode debuggerCalculatedMember = (OlapMdxDebugCalcMemberNode) currentNode;
		debuggerCalculatedMember.setError(ex);
		currentNode.onEnd();
		currentNode = currentNode.getParent();
	}

	@Override
	public void beginFunctionArgEvaluation(String name, OlapFunctionArgumentType type)
	{
		currentNode = new OlapMdxDebugFunctionArgEvaluationNode(this, currentNode, name, type);
	}

	@Override
	public void endFunctionArgEvaluation(OlapEntity value)
	{
		if (!(currentNode instanceof OlapMdxDebugFunctionArgEvaluationNode))
			throw new CdProgrammingException("Debugger : endFunctionArgEvaluation does not match beginFunctionArgEvaluation");

		final OlapMdxDebugFunctionArgEvaluationNode node = (OlapMdxDebugFunctionArgEvaluationNode) currentNode;
		node.setValue(value);

		currentNode.onEnd();
		currentNode = currentNode.getParent();
	}

	@Override
	public void endFunctionArgEvaluationOnError(RuntimeException ex)
	{
		if (!(currentNode instanceof OlapMdxDebugFunctionArgEvaluationNode))
			throw new CdProgrammingException("Debugger : endFunctionArgEvaluation does not match beginFunctionArgEvaluation");

		final OlapMdxDebugFunctionArgEvaluationNode node = (OlapMdxDebugFunctionArgEvaluationNode) currentNode;
		node.setError(ex);

		currentNode.onEnd();
		currentNode = currentNode.getParent();
	}

	@Override
	public void beginFunctionBodyEvaluation()
	{
		currentNode = new OlapMdxDebugFunctionBodyEvaluationNode(this, currentNode);
	}

	@Override
	public void endFunctionBodyEvaluation()
	{
		if (!(currentNode instanceof OlapMdxDebugFunctionBodyEvaluationNode))
			throw new CdProgrammingException("Debugger : endFunctionBodyEvaluation does not match beginFunctionBodyEvaluation");

		currentNode.onEnd();
		currentNode = currentNode.getParent();
	}

	@Override
	public void beginFactTupleAggregation(GFFactsEvalTuple tuple)
	{
		currentNode = new OlapMdxDebugFactTupleAggregationNode(this, currentNode, tuple);
	}

	@Override
	public void endFactTupleAggregation(GFFactsEvalTuple tuple, OlapScalarEntity value)
	{
		if (!(currentNode instanceof OlapMdxDebugFactTupleAggregationNode))
			throw new CdProgrammingException("Debugger : endFactTupleAggregation does not match beginFactTupleAggregation");

		final OlapMdxDebugFactTupleAggregationNode node = (OlapMdxDebugFactTupleAggregationNode) currentNode;
		node.setValue(value);

		currentNode.onEnd();
		currentNode = currentNode.getParent();
	}

	@Override
	public void endFactTupleAggregationOnError(GFFactsEvalTuple tuple, RuntimeException ex)
	{
		if (!(currentNode instanceof OlapMdxDebugFactTupleAggregationNode))
			throw new CdProgrammingException("Debugger : endFactTupleAggregation does not match beginFactTupleAggregation");

		final OlapMdxDebugFactTupleAggregationNode node = (OlapMdxDebugFactTupleAggregationNode) currentNode;
		node.setError(ex);

		currentNode.onEnd();
		currentNode = currentNode.getParent();
	}

	@Override
	public void beginFactSetIteration()
	{
		currentNode = new OlapMdxDebugFactSetIterationNode(this, currentNode);
	}

	@Override
	public void endFactSetIteration()
	{
		if (!(currentNode instanceof OlapMdxDebugFactSetIterationNode))
			throw new CdProgrammingException("Debugger : endFactSetIteration does not match beginFactSetIteration");

		final OlapMdxDebugFactSetIterationNode node = (OlapMdxDebugFactSetIterationNode) currentNode;
		currentNode.onEnd();
		currentNode = currentNode.getParent();
	}

	/**
	 * With an iterable node, the count is kept in that node's side tree and the cursor is left
	 * alone. The first call creates the iteration node, and the code then reads getChild(0),
	 * relying on the constructor having attached it to iNode. Graph nodes never registered through
	 * onIterableNode are ignored. Without an iterable node, only an open fact-set iteration at the
	 * cursor is counted.
	 */
	@Override
	public void onFactSetTupleIteration(@Nullable GFNode iterableNode)
	{
		if (iterableNode != null)
		{
			final OlapMdxDebugNodeNode iNode = iterableNodes.get(iterableNode);
			if (iNode == null)
				return;

			if (iNode.getChildrenCount() == 0)
				new OlapMdxDebugFactSetIterationNode(this, iNode);

			OlapMdxDebugFactSetIterationNode iterationNode = (OlapMdxDebugFactSetIterationNode) iNode.getChild(0);
			iterationNode.onTupleIteration();
		}
		else if (currentNode instanceof OlapMdxDebugFactSetIterationNode iterationNode)
			iterationNode.onTupleIteration();
	}

	/**
	 * Marks the end time of the side-tree iteration, creating that iteration node first if no
	 * tuple iteration was reported before completion.
	 */
	@Override
	public void onFactSetTupleIterationCompleted(@Nullable GFNode iterableNode)
	{
		if (iterableNode != null)
		{
			final OlapMdxDebugNodeNode iNode = iterableNodes.get(iterableNode);
			if (iNode == null)
				return;

			if (iNode.getChildrenCount() == 0)
				new OlapMdxDebugFactSetIterationNode(this, iNode);

			OlapMdxDebugFactSetIterationNode iterationNode = (OlapMdxDebugFactSetIterationNode) iNode.getChild(0);
			iterationNode.setEndTime();
		}
	}

	/**
	 * In the iterable case the new tuple node goes under the side tree's iteration node, not under
	 * the cursor. The cursor is saved in iCurrentNode and then moved to it, so nested evaluation
	 * events land inside this tuple.
	 */
	@Override
	public void beginFactSetTupleIteration(@Nullable GFNode iterableNode, IOlapMembers tuple)
	{
		if (iterableNode != null)
		{
			final OlapMdxDebugNodeNode iNode = iterableNodes.get(iterableNode);
			if (iNode == null)
				return;

			// Relies on an earlier onFactSetTupleIteration or completion call for the same graph
			// node having created the iteration child.
			final OlapMdxDebugFactSetIterationNode iterationNode = (OlapMdxDebugFactSetIterationNode) iNode.getChild(0);
			iCurrentNode = currentNode;
			currentNode = new OlapMdxDebugFactSetTupleIterationNode(this, iterationNode, tuple);
		}
		else
			currentNode = new OlapMdxDebugFactSetTupleIterationNode(this, currentNode, tuple);
	}

	/**
	 * The two branches undo their begin differently. The iterable branch restores the saved
	 * cursor, because the tuple node's parent lies in the side tree. The plain branch steps to the
	 * parent as usual. A null value leaves the node's value unset.
	 */
	@Override
	public void endFactSetTupleIteration(@Nullable GFNode iterableNode, IOlapMembers tuple, @Nullable OlapEntity value)
	{
		if (iterableNode != null)
		{
			if (!(currentNode instanceof OlapMdxDebugFactSetTupleIterationNode node))
				throw new CdProgrammingException("Debugger : endFactSetTupleIteration does not match beginFactSetTupleIteration (iterable)");

			if (value != null)
				node.setValue(value);

			currentNode.onEnd();
			// Clearing iCurrentNode after the restore leaves no stale cursor for the next iterable
			// tuple iteration.
			currentNode = iCurrentNode;
			iCurrentNode = null;
		}
		else
		{
			if (!(currentNode instanceof OlapMdxDebugFactSetTupleIterationNode node))
				throw new CdProgrammingException("Debugger : endFactSetTupleIteration does not match beginFactSetTupleIteration");

			if (value != null)
				node.setValue(value);

			currentNode.onEnd();
			currentNode = currentNode.getParent();
		}
	}

	@Override
	public void beginFactSetTupleAggregation(OlapMeasureMember measure, GFFactsEvalTuple tuple)
	{
		currentNode = new OlapMdxDebugFactSetTupleAggregationNode(this, currentNode, measure, tuple);
	}

	@Override
	public void endFactSetTupleAggregation(OlapMeasureMember measure, GFFactsEvalTuple tuple, OlapScalarEntity value)
	{
		if (!(currentNode instanceof OlapMdxDebugFactSetTupleAggregationNode))
			throw new CdProgrammingException("Debugger : endFactSetTupleAggregation does not match beginFactSetTupleAggregation");

		final OlapMdxDebugFactSetTupleAggregationNode node = (OlapMdxDebugFactSetTupleAggregationNode) currentNode;
		node.setValue(value);

		currentNode.onEnd();
		currentNode = currentNode.getParent();
	}

	/**
	 * Flags the open node as answered from the tuple cache. createCell copies this flag from the
	 * value node onto the cell node.
	 */
	@Override
	public void onCachedTupleValue()
	{
		if (currentNode != null)
			currentNode.onCachedTupleValue(true);
	}

	@Override
	public void onDefaultMember(OlapMember member)
	{
		if (currentNode != null)
			currentNode.onDefaultMember(member);
	}

	@Override
	public void onFastCrossjoinNonEmptyBehavior(String nonEmptyBehavior)
	{
		if (currentNode != null)
			currentNode.onFastCrossjoinNonEmptyBehavior(nonEmptyBehavior);
	}

	/**
	 * For an iterable node, a single truncation marker is added under its iteration node. The
	 * isTruncated flag stops repeated calls from adding more markers, and a side tree without
	 * exactly one child is left as is. Without an iterable node, the marker is opened and closed
	 * at once under the cursor, so the cursor ends where it started.
	 */
	@Override
	public void onStoppedListening(@Nullable GFNode iterableNode)
	{
		if (iterableNode != null)
		{
			final OlapMdxDebugNodeNode iNode = iterableNodes.get(iterableNode);
			if (iNode == null || iNode.getChildrenCount() != 1)
				return;

			final OlapMdxDebugNode iterationNode = iNode.getChild(0);
			if (iterationNode instanceof OlapMdxDebugFactSetIterationNode iterations && !iterations.isTruncated())
			{
				iterations.setTruncated(true);
				new OlapMdxDebugLambdaTruncatedNode(this, iterationNode);
			}
		}
		else
		{
			currentNode = new OlapMdxDebugLambdaTruncatedNode(this, currentNode);
			currentNode.onEnd();
			currentNode = currentNode.getParent();
		}
	}

	@Nullable
	private OlapMdxDebugNode getTopLevelSlicerNode()
	{
		final OlapMdxDebugNode from = getRoot();
		return doGetTopLevelSlicerNode(from);
	}

	/**
	 * Depth-first search. A slicer among the direct children of the current level is returned
	 * right away, without descending into it. A slicer found deeper is accepted only if none of
	 * its ancestors is a sub-select, so slicers of inner sub-queries are skipped and the search
	 * goes on with the next sibling.
	 */
	@Nullable
	private OlapMdxDebugNode doGetTopLevelSlicerNode(OlapMdxDebugNode from)
	{
		for (OlapMdxDebugNode node : from.getChildren())
		{
			if (node.isSlicer())
				return node;

			final OlapMdxDebugNode slicer = doGetTopLevelSlicerNode(node);
			if (slicer != null && isTopLevelSlicer(slicer))
				return slicer;
		}
		return null;
	}

	/**
	 * Walks every ancestor up to the top of the tree, past getRoot as well, so a sub-select above
	 * a returned script child would also disqualify it.
	 */
	private boolean isTopLevelSlicer(OlapMdxDebugNode slicer)
	{
		for (OlapMdxDebugNode parent = slicer.getParent(); parent != null; parent = parent.getParent())
		{
			if (parent.isSubSelect())
				return false;
		}
		return true;
	}

	@Nullable
	private OlapMdxDebugNode getTopLevelSubSelectNode()
	{
		final OlapMdxDebugNode from = getRoot();
		return doGetTopLevelSubSelectNode(from);
	}

	/**
	 * The same search for sub-selects. A sub-select is returned before its own subtree is
	 * searched, so an outer sub-select wins over any nested inside it. Deeper results are kept
	 * only when no ancestor is a sub-select.
	 */
	@Nullable
	private OlapMdxDebugNode doGetTopLevelSubSelectNode(OlapMdxDebugNode from)
	{
		for (OlapMdxDebugNode node : from.getChildren())
		{
			if (node.isSubSelect())
				return node;

			final OlapMdxDebugNode slicer = doGetTopLevelSubSelectNode(node);
			if (slicer != null && isTopLevelSubSelect(slicer))
				return slicer;
		}
		return null;
	}

	private boolean isTopLevelSubSelect(OlapMdxDebugNode subSelect)
	{
		for (OlapMdxDebugNode parent = subSelect.getParent(); parent != null; parent = parent.getParent())
		{
			if (parent.isSubSelect())
				return false;
		}
		return true;
	}

	/**
	 * Only direct children of the root are checked, and the first cells node found is returned.
	 * Nested cells nodes are never found here.
	 */
	@Nullable
	private OlapMdxDebugCellsNode getCellsNode()
	{
		for (OlapMdxDebugNode node : getRoot().getChildren())
		{
			if (node instanceof OlapMdxDebugCellsNode)
				return (OlapMdxDebugCellsNode) node;
		}
		return null;
	}

	/**
	 * Writes one line per node in pre-order, indented with one dot per depth level, with
	 * tab-separated fields. For example, a graph node at depth 2 becomes
	 * "..OlapMdxDebugNodeNode(name)\t {args}\tvalue\t {type}\t    12 ms." followed by its
	 * children's lines.
	 */
	private void toInfo(OlapNameContext nameContext, StringBuilder builder, OlapMdxDebugNode node)
	{
		builder.append(CdStringUtils.multiply(node.getDepth(), '.'));
		builder.append(node.getClass().getSimpleName());
		if (node instanceof OlapMdxDebugInstrNode)
			builder.append("(").append(((OlapMdxDebugInstrNode) node).getInstrClassName()).append(")");
		if (node instanceof OlapMdxDebugPreparedInstrNode)
			builder.append("(").append(((OlapMdxDebugPreparedInstrNode) node).getInstrClassName()).append(")");
		if (node instanceof OlapMdxDebugNodeNode)
			builder.append("(").append(((OlapMdxDebugNodeNode) node).getNodeClassName()).append(")");
		builder.append("\t {").append(node.getArgumentInfo(nameContext)).append("}");
		builder.append("\t").append(node.getReturnValue(nameContext));
		builder.append("\t {").append(node.getReturnType()).append("}");
		builder.append("\t    ").append(node.getExecTimeMillis()).append(" ms.");
		builder.append("\n");

		for (OlapMdxDebugNode child : node.getChildren())
		{
			toInfo(nameContext, builder, child);
		}
	}

	/**
	 * Throws through getRoot when nothing was recorded, so callers must only ask for text after
	 * evaluation has begun.
	 */
	public String toInfo(OlapNameContext nameContext)
	{
		StringBuilder builder = new StringBuilder();
		toInfo(nameContext, builder, getRoot());
		return builder.toString();
	}

	/**
	 * A script with more than one statement is rejected with a debugger error at the script's
	 * location. This keeps getRoot's choice of the script's first child valid, since that child is
	 * then the only statement.
	 */
	@Override
	public void assertExecution(OlapScriptInstr instr)
	{
		List<OlapStatementInstr> statements = instr.getStatements();
		if (statements.size() > 1)
			throw new OlapEvaluationException(instr.getLocationRange(), OlapErrorCode.DEBUGGER_SCRIPT_ERROR);
	}
}
