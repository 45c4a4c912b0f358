/*
 * Runs one definition's own validator, then turns any collected errors into one thrown exception
 * from the context's error manager.
 */
package rallemex.iccube.authorization.validation.common;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorException;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.contextual.OlapContextualBigException;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.validation.OlapValidator;

import org.jetbrains.annotations.Nullable;

public abstract class OlapRoleDefinitionValidationHelper {
  public static void validateDefinition(OlapRoleDefinitionValidationContext validationContext,
                                        @Nullable IOlapRoleDefinitionValidationEnabled owner,
                                        IOlapRoleDefinitionValidationEnabled definition) throws OlapContextualBigException {
    OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();

    try {
      OlapValidator validator = definition.getValidator();
      validator.validate(validationContext,
              owner,
              definition);
      // Validators only record errors, so this check is what makes recorded errors fail the call.
      if (errorManager.hasErrors()) {
        throw errorManager.asException();
      }
    } catch (OlapRoleDefinitionErrorException ex) {
      OlapLoggers.AUTHORIZATION.error("[auth] role validation error-exception", ex);
      errorManager.addError(ex.getError());
      throw errorManager.asException();
    } catch (RuntimeException ex) {
      errorManager.addException(ex);
      throw errorManager.asException();
    }
  }
}
