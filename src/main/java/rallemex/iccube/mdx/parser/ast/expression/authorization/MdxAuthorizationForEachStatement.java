/*
 * Models a #FOREACH authorization header that names what to iterate, with an iteration-kind token
 * and an optional star token, dimension identifier and filter expression. Like the other marker
 * statements, it reports isPP as true, adds no expression children and rejects getMdxExpression.
 * Callers read its parts through isStar, getDimension and getFilterExpr instead. copyForCurrent
 * carries every part over unchanged into a statement bound to another MdxAuthorizationCurrent.
 */
package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxAuthorizationForEachStatement extends MdxAuthorizationStatement {

	private final CdMdxToken tokenIterationKind;
	private final @Nullable CdMdxToken star;
	private final @Nullable MdxIdentifierExpression dimension;
	private final @Nullable MdxExpression filterExpr;

	public MdxAuthorizationForEachStatement(
		CdMdxToken tokenIF,
		CdMdxToken tokenIterationKind,
		@Nullable CdMdxToken star,
		@Nullable MdxIdentifierExpression dimension,
		@Nullable MdxExpression filterExpr
	) {
		super(tokenIF);
		this.tokenIterationKind = tokenIterationKind;
		this.star = star;
		this.dimension = dimension;
		this.filterExpr = filterExpr;
	}

	protected MdxAuthorizationForEachStatement(
		CdMdxToken plusMinusToken,
		CdMdxToken tokenIterationKind,
		@Nullable CdMdxToken star,
		@Nullable MdxIdentifierExpression dimension,
		MdxExpression filterExpr,
		MdxAuthorizationCurrent current
	) {
		super(plusMinusToken, current);
		this.tokenIterationKind = tokenIterationKind;
		this.star = star;
		this.dimension = dimension;
		this.filterExpr = filterExpr;
	}

	@Override
	public boolean isPP() {
		return true;
	}

	@Override
	public CdMdxToken getLastToken() {
		// Without a filter, the last token is the dimension's, or the star for a star-only
		// header.
		return this.filterExpr != null ? this.filterExpr.getLastToken() : this.dimension != null ? this.dimension.getLastToken() : this.star;
	}

	@Override
	public void getMdxExpressionChildren(List<MdxExpression> children) {
	}

	@Override
	public MdxExpression getMdxExpression() {
		throw new RuntimeException("internal error: inconsistent getMdxExpression usage for #FOREACH authorization");
	}

	/**
	 * True whenever a star token was parsed, whether or not a dimension is also present.
	 */
	public boolean isStar() {
		return this.star != null;
	}

	/**
	 * Callers must know that a dimension was parsed, since a missing one throws a RuntimeException
	 * here instead of returning null.
	 */
	public MdxIdentifierExpression getDimension() {
		if (this.dimension == null) {
			throw new RuntimeException("internal error: inconsistent getDimension usage for #FOREACH authorization");
		}
		return this.dimension;
	}

	/**
	 * Null when the header has no filter; getLastToken then falls back to the dimension or the
	 * star.
	 */
	public @Nullable MdxExpression getFilterExpr() {
		return filterExpr;
	}

	@Override
	protected MdxAuthorizationStatement copyForCurrent(MdxAuthorizationCurrent current) {
		return new MdxAuthorizationForEachStatement(this.plusMinusToken, this.tokenIterationKind, this.star, this.dimension, this.filterExpr, current);
	}
}
