/*
 * Kinds of annotation; each constant's name() is what MdxAnnotation.getName returns.
 */
package rallemex.iccube.mdx.parser.ast.expression.annotation;

public enum MdxAnnotationType {
	
	Prop,
	User,
	DebugTableAggregator
	
}
