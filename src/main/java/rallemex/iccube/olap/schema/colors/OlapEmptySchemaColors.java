/*
 * Inherits every no-op default, so additions are dropped and no member ever gets a color.
 */
package rallemex.iccube.olap.schema.colors;

public class OlapEmptySchemaColors extends OlapSchemaColors {
}
