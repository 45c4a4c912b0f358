/*
 * Validates column filter views using only the base data view checks, and adds no rules of its
 * own.
 */
package rallemex.iccube.builder.model.impl.view.columnfilter;

import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.view.OlapBuilderBaseDataViewValidator;

public class OlapBuilderColumnFilterDataViewValidator extends OlapBuilderBaseDataViewValidator<OlapBuilderColumnFilterDataView> {
    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef, OlapBuilderColumnFilterDataView view) {
        super.doValidate(context, schemaDef, view);
    }
}
