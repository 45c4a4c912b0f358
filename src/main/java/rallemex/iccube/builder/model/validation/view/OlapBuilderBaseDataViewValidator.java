/*
 * Validates a data view against its schema by checking two required fields. A null or blank id
 * adds a FIELD_IS_NULL error for "id", and a null or blank name adds the same code tied to the
 * NAME field descriptor. The two checks are independent, so one view can report both errors.
 */
package rallemex.iccube.builder.model.validation.view;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;

/**
 * Base validator for the data views (id and name must be set).
 */
public abstract class OlapBuilderBaseDataViewValidator<VIEW extends IOlapBuilderDataViewDef> extends OlapBuilderValidator<IOlapBuilderSchemaDef, VIEW> {

  @Override
  protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef, VIEW view) {
    if( CdStringUtils.isNullOrBlank(view.getId()) ) {
      context.addError(OlapBuilderErrorCode.FIELD_IS_NULL, "id");
    }

    if( CdStringUtils.isNullOrBlank(view.getName()) ) {
      context.addError(OlapBuilderBaseDataView.NAME, OlapBuilderErrorCode.FIELD_IS_NULL, OlapBuilderBaseDataView.NAME.getName());
    }
  }
}
