/*
 * Contract for recognising a header annotation from its definition text and reporting the
 * annotation's name.
 */
package rallemex.iccube.builder.goodies.headerdef.annotation;

public interface IOlapBuilderHeaderAnnotationDefinition {

        boolean isAnnotation(String definition);

        String getAnnotationName();

}
