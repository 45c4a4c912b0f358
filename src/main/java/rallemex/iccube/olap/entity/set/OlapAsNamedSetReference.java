/*
 * Stands for a reference, inside an expression, to a set named with AS, and is typed as a set
 * entity. Its name and identity come from the prepared instruction given at construction. The
 * execution-tree node is attached afterward through setGFTree, exactly once. getGFTreeReference
 * may only be called after that attachment and throws before it. Equality and hash use the
 * instruction and the superclass state only, so the attached tree never affects them.
 */
package rallemex.iccube.olap.entity.set;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntityVarType;
import rallemex.iccube.olap.entity.scalar.OlapOtherNonScalarAbstractEntity;
import rallemex.iccube.olap.entity.scalar.OlapTruncatedString;
import rallemex.iccube.olap.eval.execinstr.OlapAsNamedSetPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFAsNamedSetNode;
import rallemex.iccube.olap.eval.execinstr.gf.nodes.GFAsNamedSetReferenceNode;

public class OlapAsNamedSetReference extends OlapOtherNonScalarAbstractEntity {
	private final OlapAsNamedSetPreparedInstr instr;
	/**
	 * Null until setGFTree runs; volatile, so a tree written by one thread is visible to another
	 * thread reading it in getGFTreeReference.
	 */
	private volatile GFAsNamedSetNode tree;

	public OlapAsNamedSetReference(OlapAsNamedSetPreparedInstr instr) {
		this.instr = instr;
	}

	@Override
	public OlapEntityVarType getVarType() {
		return OlapEntityVarType.SET;
	}

	public GFAsNamedSetReferenceNode getGFTreeReference() {
		// Null here means setGFTree was never called for this reference, so the execution tree was
		// set up out of order.
		if (tree == null) {
			throw new RuntimeException("internal error: inconsistent execution tree setup for as set (" + instr.getName() + ")");
		}
		return tree.asReference();
	}

	public void setGFTree(GFAsNamedSetNode tree) {
		// A second call fails even if the same node is passed again, so each reference is bound to
		// a single tree node.
		if (this.tree != null) {
			throw new RuntimeException("internal error: duplicated referenced named set.");
		}
		this.tree = tree;
	}

	public String getName() {
		return instr.getName();
	}

	@Override
	public String getFriendlyTypeName() {
		return "set-reference";
	}

	@Override
	public String toMdxString(OlapNameContext nameContext, boolean truncate, int maxSize) throws OlapTruncatedString {
		// The truncate and maxSize arguments are not used; the result is always the escaped name
		// inside square brackets.
		return "[" + CdMdxUtils.escape(instr.getName()) + "]";
	}

	@Override
	public String toString() {
		return instr.getName();
	}

	@Override
	public String toStringForDebugger() {
		return instr.getName();
	}

	@Override
	public String toStringForDebuggerAsValue() {
		return toStringForDebugger();
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		OlapAsNamedSetReference that = (OlapAsNamedSetReference) o;

		// The tree is left out of equality, so two references to the same instruction are equal
		// whether or not a tree is attached yet.
		return instr.equals(that.instr);
	}

	@Override
	public final int hashCode() {
		int result = super.hashCode();
		// Mixes the same state that equals compares, using the usual 31 multiplier.
		result = 31 * result + instr.hashCode();
		return result;
	}
}
