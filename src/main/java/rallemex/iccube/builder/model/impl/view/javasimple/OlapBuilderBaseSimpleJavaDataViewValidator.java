/*
 * Validates a simple Java view by running the inherited checks and checking that the Java code is
 * not blank. It then compiles and instantiates the code so that compilation and loading problems
 * show up as validation errors on the code field.
 */
package rallemex.iccube.builder.model.impl.view.javasimple;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderBaseLanguageDataViewValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;

public class OlapBuilderBaseSimpleJavaDataViewValidator<T extends OlapBuilderBaseSimpleJavaDataView> extends OlapBuilderBaseLanguageDataViewValidator<T> {

    @Override
    protected void doValidate(OlapBuilderValidationContext context, IOlapBuilderSchemaDef schemaDef, T view) {
        super.doValidate(context, schemaDef, view);

        validateNotBlankField(context, OlapBuilderSimpleJavaDataView.JAVA_CODE, view.getJavaCode());

        // compile and instantiate the Java code to report its errors
        if (!context.hasErrors()) {
            // Compilation is skipped once an earlier check has failed. Builder errors keep their
            // own error code, and any other exception is reported as a Java view error naming the
            // view.
            try {
                view.getOrCreateInstance(context.asJavaViewCompilationContext());
            } catch (OlapBuilderErrorException ex) {
                context.addError(OlapBuilderSimpleJavaDataView.JAVA_CODE, ex.getError());
            } catch (Exception ex) {
                context.addError(OlapBuilderSimpleJavaDataView.JAVA_CODE, OlapBuilderErrorCode.JAVA_VIEW_ERROR, view.getName(), ex);
            }
        }
    }
}
