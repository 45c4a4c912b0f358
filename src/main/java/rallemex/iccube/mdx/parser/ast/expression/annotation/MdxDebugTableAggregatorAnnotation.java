/*
 * Annotation of type DebugTableAggregator that holds no data; toString gives the same text as
 * getName.
 */
package rallemex.iccube.mdx.parser.ast.expression.annotation;

public class MdxDebugTableAggregatorAnnotation extends MdxAnnotation {

	public MdxDebugTableAggregatorAnnotation() {
		super(MdxAnnotationType.DebugTableAggregator);
	}
	
	@Override
	public String toString() {
		return "DebugTableAggregator";
	}
}
