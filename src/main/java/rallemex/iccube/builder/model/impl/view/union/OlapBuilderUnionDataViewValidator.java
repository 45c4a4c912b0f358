/*
 * A validator for union data views that adds no checks of its own: doValidate only delegates to
 * the base data view validator.
 */
package rallemex.iccube.builder.model.impl.view.union;

import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.view.OlapBuilderBaseDataViewValidator;

public class OlapBuilderUnionDataViewValidator extends OlapBuilderBaseDataViewValidator<OlapBuilderUnionDataView>
{
    @Override
    protected void doValidate(OlapBuilderValidationContext ctx, IOlapBuilderSchemaDef schemaDef, OlapBuilderUnionDataView unionDataView)
    {
        super.doValidate(ctx, schemaDef, unionDataView);
    }
}
