/*
 * Runs the base data view checks, then adds a not-null check on the forwarded column type,
 * reported against the FORWARD_COLUMN_TYPE property.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.view.OlapBuilderBaseDataViewValidator;

/**
 * Base validator for multiple-language views.
 *
 * @param <T> view type.
 */
public class OlapBuilderBaseLanguageDataViewValidator<T extends OlapBuilderBaseLanguageDataView>
    extends OlapBuilderBaseDataViewValidator<T>
{
  @Override
  protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef, T view)
  {
    super.doValidate(context, schemaDef, view);

    // The field starts as ALL, so this catches a null set later, which would make
    // createResolvedForwardedColDefs throw at its switch.
    validateNotNullField(context, OlapBuilderBaseLanguageDataView.FORWARD_COLUMN_TYPE, view.getForwardedColumnType());
  }
}
