/*
 * Common base type for WITH clauses, which the SELECT statement sorts by subclass.
 */
package rallemex.iccube.mdx.parser.ast.select;

public abstract class MdxSelectWithClause extends MdxSelectEntity {
}
