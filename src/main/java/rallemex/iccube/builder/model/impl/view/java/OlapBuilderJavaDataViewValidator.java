/*
 * Validates Java data views. doValidate adds no checks of its own and only delegates to the simple
 * Java view validator base class.
 */
package rallemex.iccube.builder.model.impl.view.java;

import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.view.javasimple.OlapBuilderBaseSimpleJavaDataViewValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;

public class OlapBuilderJavaDataViewValidator extends OlapBuilderBaseSimpleJavaDataViewValidator<OlapBuilderJavaDataView> {
    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef, OlapBuilderJavaDataView view) {
        super.doValidate(context, schemaDef, view);
    }
}
