/*
 * Annotation of type Prop that holds one OlapProperty; toString delegates to that property, so it
 * prints the property rather than the name "Prop" that getName still returns.
 */
package rallemex.iccube.mdx.parser.ast.expression.annotation;

import rallemex.iccube.configuration.component.properties.OlapProperty;

public class MdxPropAnnotation extends MdxAnnotation {
    
    private final OlapProperty property;
    
    public MdxPropAnnotation(OlapProperty property) {
        super(MdxAnnotationType.Prop);
        this.property = property;
    }
    
    public OlapProperty getProperty() {
        return property;
    }
    
    @Override
    public String toString() {
        return property.toString();
    }

}
