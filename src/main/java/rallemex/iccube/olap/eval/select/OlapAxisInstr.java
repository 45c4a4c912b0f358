/*
 * Describes one query axis: its result axis name, whether NON EMPTY was given, the requested
 * dimension properties and the set expression that fills it. The constructor used decides between
 * an explicit property list and the all-member-properties flag, and both are never set together.
 * Preparation prepares the content expression and wraps it with this node in an
 * OlapAxisPreparedInstr. Visitor traversal descends into the content only when the visitor returns
 * true.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.mdx.parser.ast.select.MdxSelectQueryAxisClause;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.result.OlapResAxisName;
import rallemex.iccube.olap.eval.execinstr.OlapAxisPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.instr.OlapInstrVisitor;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;
import rallemex.iccube.olap.eval.select.context.OlapAxisEvaluationContext;

import java.util.Collections;
import java.util.List;

public class OlapAxisInstr extends OlapExecutedWithPreparedInstr<OlapAxisEvaluationContext> {

	private final MdxSelectQueryAxisClause mdxEntity;
	private final OlapResAxisName name;
	private final boolean hasNonEmptyKeyword;
	private final List<OlapEntityIdentifier> dimProperties;
	private final boolean allMemberProperties;

	private OlapInstr content;

	/**
	 * Used when dimension properties are listed explicitly; allMemberProperties is fixed to false.
	 */
	public OlapAxisInstr(MdxSelectQueryAxisClause mdxEntity, OlapInstrLocationRange range, OlapResAxisName name, boolean hasNonEmptyKeyword, OlapInstr content,
			List<OlapEntityIdentifier> dimProperties) {
		super(range);
		
		this.mdxEntity = mdxEntity;
		this.name = name;
		this.hasNonEmptyKeyword = hasNonEmptyKeyword;
		this.dimProperties = dimProperties;
		this.allMemberProperties = false;

		setupContent(content);
	}

	/**
	 * Used for the all-member-properties form; the property list is an immutable empty list rather
	 * than null, so callers can iterate it without a null check.
	 */
	public OlapAxisInstr(MdxSelectQueryAxisClause mdxEntity, OlapInstrLocationRange range, OlapResAxisName name, boolean hasNonEmptyKeyword, OlapInstr content,
			boolean allMemberProperties) {
		super(range);

		this.mdxEntity = mdxEntity;
		this.name = name;
		this.hasNonEmptyKeyword = hasNonEmptyKeyword;
		this.dimProperties = Collections.emptyList();
		this.allMemberProperties = allMemberProperties;

		setupContent(content);
	}

	@Override
	public String typeForError() {
		return "AXIS";
	}

	/**
	 * Links the content back to this axis as its parent before the axis is used.
	 */
	private void setupContent(OlapInstr instr) {
		this.content = instr;
		this.content.setParent(this);
	}

	/**
	 * Answered by the axis name object, not by a separate flag.
	 */
	public boolean isAxes() {
		return this.name.isAxes();
	}

	/**
	 * Read from the parsed clause on each call rather than stored here.
	 */
	public boolean isFromFilterBy() {
		return this.mdxEntity.isFromFilterBy();
	}

	public MdxSelectQueryAxisClause getMdxEntity() {
		return this.mdxEntity;
	}

	public OlapResAxisName getName() {
		return this.name;
	}

	public boolean hasNonEmptyKeyword() {
		return this.hasNonEmptyKeyword;
	}

	public OlapInstr getContent() {
		return this.content;
	}

	public List<OlapEntityIdentifier> getDimProperties() {
		return this.dimProperties;
	}

	public boolean isAllMemberProperties() {
		return this.allMemberProperties;
	}

	@Override
	public void accept(OlapInstrVisitor v) {
		if (v.visit(this)) {
			this.content.accept(v);
		}
	}

	@Override
	protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
		OlapPreparedInstr pContent = this.content.prepare(context);
		return new OlapAxisPreparedInstr(this, pContent);
	}

	@Override
	public String toStringForDebugger() {
		return "On " + this.name.toString();
	}

	/**
	 * Gives only the axis name, while toStringForDebugger adds an "On " prefix.
	 */
	@Override
	public String toString() {
		return this.name.toString();
	}

}
