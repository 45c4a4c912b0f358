/*
 * Separates complete MDX statements from standalone value expressions.
 */
package rallemex.iccube.olap.component.mdx;

public enum OlapEngineMdxStatementKind {
	MDX_STATEMENT,
	VALUE_EXPRESSION
}
