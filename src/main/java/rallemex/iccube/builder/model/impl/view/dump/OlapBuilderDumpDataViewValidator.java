/*
 * Adds a check to the base data view validation: the dump file must be creatable in the validation
 * runtime context. An OlapFileException from createFile is reported as an IO_ERROR builder error.
 */
package rallemex.iccube.builder.model.impl.view.dump;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.view.OlapBuilderBaseDataViewValidator;
import rallemex.iccube.fs.OlapFileException;

public class OlapBuilderDumpDataViewValidator
    extends OlapBuilderBaseDataViewValidator<OlapBuilderDumpDataView> {

  @Override
  protected void doValidate(
      OlapBuilderValidationContext context,
      IOlapBuilderSchemaDef schemaDef,
      OlapBuilderDumpDataView view) {
    super.doValidate(context, schemaDef, view);

    try {
      // The returned file is discarded; only the attempt matters.
      view.createFile(context.asRuntimeContext());
    } catch (OlapFileException ex) {
      throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, ex);
    }
  }
}
