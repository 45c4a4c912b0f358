/*
 * Named annotation whose subclasses turn a definition and its parenthesised parameter text into a
 * value of type T.
 */
package rallemex.iccube.builder.goodies.headerdef.annotation;

import org.apache.commons.lang3.StringUtils;

public abstract class OlapBuilderHeaderParametricAnnotationDefinition<T> extends OlapBuilderCommonHeaderAnnotationDefinition {

    String PARAMETERS_OPEN_BRACE = "(";
    String PARAMETERS_CLOSE_BRACE = ")";

    protected OlapBuilderHeaderParametricAnnotationDefinition(String annotationName) {
        super(annotationName);
    }

    public abstract T parseEntity(String definition, String parameters);

    protected String getValue(String definition) {
        // Takes the text after the first occurrence of the name, then the first "(" ... ")" pair
        // in it, so an accepted "name(a,b)" gives "a,b". StringUtils returns null when there is no
        // such pair, and a definition that is not this annotation gives an empty string.
        if (isAnnotation(definition)) {
            String parametersBracedToken = StringUtils.substringAfter(definition, getAnnotationName());
            String parametersToken = StringUtils.substringBetween(parametersBracedToken, PARAMETERS_OPEN_BRACE, PARAMETERS_CLOSE_BRACE);
            return parametersToken;
        }
        return "";
    }

}
