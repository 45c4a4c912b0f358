/*
 * Base annotation definition that stores a fixed name. Unless a subclass overrides it, a
 * definition is recognised only when it equals that name exactly and case-sensitively.
 */
package rallemex.iccube.builder.goodies.headerdef.annotation;

public abstract class OlapBuilderCommonHeaderAnnotationDefinition implements IOlapBuilderHeaderAnnotationDefinition {

    private final String annotationName;

    protected OlapBuilderCommonHeaderAnnotationDefinition(String annotationName) {
        this.annotationName = annotationName;
    }

    @Override
    public final String getAnnotationName() {
        return annotationName;
    }

    @Override
    public boolean isAnnotation(String definition) {
        return getAnnotationName().equals(definition);
    }

    @Override
    public String toString() {
        return annotationName;
    }

}
