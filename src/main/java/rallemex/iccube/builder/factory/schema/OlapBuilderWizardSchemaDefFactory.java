/*
 * Schema definition factory type adding nothing to its superclass.
 */
package rallemex.iccube.builder.factory.schema;

public class OlapBuilderWizardSchemaDefFactory extends OlapBuilderSchemaDefFactory
{
}
