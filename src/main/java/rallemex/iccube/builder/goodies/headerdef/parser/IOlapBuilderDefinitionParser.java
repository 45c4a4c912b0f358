/*
 * Contract for turning a source object into a parsed definition.
 */
package rallemex.iccube.builder.goodies.headerdef.parser;

public interface IOlapBuilderDefinitionParser<SOURCE,DEFINITION> {

    String ANNOTATION_SEPARATOR = "@";

    DEFINITION parse(SOURCE source);
}
