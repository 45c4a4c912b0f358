/*
 * Carries the state shared by every validator in one role-definition validation run. It holds the
 * request id, the engine properties, the function repository, the schema-definition helper and the
 * error manager passed to the parent context. Three flags decide which parts get checked:
 * applications, schemas, and the on-the-fly role setup. Base answers say no loaded schema is
 * involved. OlapRoleDefinitionApplyValidationContext overrides them when permissions are applied
 * to a loaded schema.
 */
package rallemex.iccube.authorization.validation.common;

import rallemex.iccube.authorization.errors.OlapRoleDefinitionError;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.request.log.OlapRequestId;
import rallemex.iccube.validation.OlapValidatorContext;

import org.jetbrains.annotations.Nullable;

public class OlapRoleDefinitionValidationContext extends OlapValidatorContext<OlapRoleDefinitionErrorCode, OlapRoleDefinitionError, OlapRoleDefinitionErrorManager> {
  private final OlapRequestId requestId;
  private final OlapProperties engineProperties;
  private final OlapFunctionRepository engineFunctionRepository;
  private final OlapEngineSchemaDefFactoryHelper schemaDefFactoryHelper;
  /**
   * Read by validators through the getters below; all three flags are fixed at construction.
   */
  private final boolean applicationsValidationRequired;
  private final boolean schemasValidationRequired;
  private final boolean validateForOnTheFlyRoleSetup;

  public OlapRoleDefinitionValidationContext(OlapRequestId requestId,
                                             OlapProperties engineProperties,
                                             OlapFunctionRepository engineFunctionRepository,
                                             OlapRoleDefinitionErrorManager errorManager,
                                             OlapEngineSchemaDefFactoryHelper helper,
                                             boolean applicationsValidationRequired,
                                             boolean schemasValidationRequired,
                                             boolean validateForOnTheFlyRoleSetup) {
    super(errorManager);
    this.requestId = requestId;
    this.engineProperties = engineProperties;
    this.engineFunctionRepository = engineFunctionRepository;
    this.schemaDefFactoryHelper = helper;
    this.applicationsValidationRequired = applicationsValidationRequired;
    this.schemasValidationRequired = schemasValidationRequired;
    this.validateForOnTheFlyRoleSetup = validateForOnTheFlyRoleSetup;
  }

  public OlapRequestId getRequestId() {
    return requestId;
  }

  public OlapProperties getEngineProperties() {
    return engineProperties;
  }

  public OlapFunctionRepository getEngineFunctionRepository() {
    return engineFunctionRepository;
  }

  public OlapEngineSchemaDefFactoryHelper getSchemaDefFactoryHelper() {
    return this.schemaDefFactoryHelper;
  }

  public boolean isApplicationsValidationRequired() {
    return applicationsValidationRequired;
  }

  public boolean isSchemasValidationRequired() {
    return schemasValidationRequired;
  }

  public boolean isValidateForOnTheFlyRoleSetup() {
    return validateForOnTheFlyRoleSetup;
  }

  public boolean isApplyingPermissionsToLoadedSchema() {
    // Base runs do not apply permissions to a loaded schema; subclasses that do override this
    // together with getLoadedSchema.
    return false;
  }

  @Nullable
  public OlapSchema getLoadedSchema() {
    // Null whenever isApplyingPermissionsToLoadedSchema is false in this base form.
    return null;
  }
}
