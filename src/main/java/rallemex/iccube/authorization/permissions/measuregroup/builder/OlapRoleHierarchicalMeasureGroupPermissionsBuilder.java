/*
 * Turns a validated role cube definition into one permissions object per authorized measure group
 * of a cube. Each authorized name is looked up among the cube's facts. A group with no per-group
 * definition gets all-permissions. A group with one has its allowed and denied cell MDX evaluated,
 * and the resulting tuples are checked one by one. All problems are reported to the validation
 * context's error manager rather than thrown, under a context pushed for the cube definition and
 * popped when the build ends. The per-tuple checks run in a fixed order and stop at the first
 * failure, so each bad tuple yields one error.
 */
package rallemex.iccube.authorization.permissions.measuregroup.builder;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.authorization.definition.cube.OlapRoleCubeDefinition;
import rallemex.iccube.authorization.definition.measuregroup.OlapRoleMeasureGroupDefinition;
import rallemex.iccube.authorization.definition.measuregroup.OlapRoleMeasureGroupEntityListDefinition;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionError;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.iccube.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.iccube.authorization.permissions.common.builder.OlapRoleAbstractPermissionsBuilder;
import rallemex.iccube.authorization.permissions.measuregroup.OlapRoleHierarchicalMeasureGroupRegularPermissions;
import rallemex.iccube.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.iccube.authorizationx.permissions.common.OlapRolePermissionsBuilderHelper;
import rallemex.iccube.authorizationx.permissions.measuregroup.OlapRoleMeasureGroupAllPermissions;
import rallemex.iccube.authorizationx.permissions.measuregroup.OlapRoleMeasureGroupPermissions;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.collection.olapiterator.OlapIteratorFactory;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.component.schemas.OlapEngineSchemaDefFactoryHelper;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapRoleHierarchicalMeasureGroupPermissionsBuilder extends OlapRoleAbstractPermissionsBuilder {

  @NotNull
  public List<OlapRoleMeasureGroupPermissions> createAuthorizedMeasureGroups(@NotNull OlapRoleDefinitionApplyValidationContext validationContext,
                                                                             @NotNull OlapRoleCubeDefinition validDefinition,
                                                                             @NotNull OlapSchema schema,
                                                                             @NotNull OlapCube cube) {
    OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
    OlapNameContext nameContext = validationContext.getNameContext();

    // Errors added anywhere below are attributed to this cube definition; the finally block pops
    // it even when an exception escapes, keeping pushes and pops balanced.
    errorManager.pushContext(validDefinition);

    try {
      OlapEngineSchemaDefFactoryHelper helper = validationContext.getSchemaDefFactoryHelper();
      OlapRoleMeasureGroupEntityListDefinition authorizedMeasureGroupNamesDefinition = validDefinition.getValidatedAuthorizedMeasureGroupNames();
      // The authorized names are resolved against the full list of measure group names the helper
      // reports for this schema and cube.
      OlapCaseInsensitiveNames authorizedMeasureGroupNames = authorizedMeasureGroupNamesDefinition.resolveAuthorizedNames(helper.getAllMeasureGroupNames(schema.getName(), cube.getName(nameContext)));

      List<OlapRoleMeasureGroupPermissions> allMeasureGroups = new ArrayList<>();
      for (String authorizedMeasureGroupName : authorizedMeasureGroupNames) {
        // An unknown name is reported and left out of the result, and the loop goes on with the
        // remaining names.
        IOlapBuilderBaseFactsDef measureGroup = resolveMeasureGroup(cube, authorizedMeasureGroupName);
        if (measureGroup == null) {
          errorManager.addError(OlapRoleDefinitionErrorCode.MEASURE_GROUP_UNKNOWN,
                                cube.getName(nameContext),
                                authorizedMeasureGroupName);
        } else {
          // A null definition means the role sets no cell restrictions for this group, so it gets
          // the unrestricted permissions in the else branch.
          OlapRoleMeasureGroupDefinition measureGroupDefinition = validDefinition.getMeasureGroupPermission(authorizedMeasureGroupName);
          if (measureGroupDefinition != null) {
            // Validate allowed cells
            OlapIterator<? extends OlapTuple> allowedTuples = validateAllowedCells(validationContext, schema, cube, measureGroup, measureGroupDefinition);

            // Validate denied cells
            OlapIterator<? extends OlapTuple> deniedTuples = validateDeniedCells(validationContext, schema, cube, measureGroup, measureGroupDefinition);

            // Both sides null means neither expression produced tuples to check, either because it
            // was blank or because its result had the wrong type.
            if (allowedTuples == null && deniedTuples == null) {
              validationContext.addError(OlapRoleDefinitionErrorCode.MDX_PARSE_MEASURE_GROUP_MISSING_CELLS, measureGroupDefinition.getName());
            }

            allMeasureGroups.add(new OlapRoleHierarchicalMeasureGroupRegularPermissions(measureGroup,
                                                                                        allowedTuples,
                                                                                        deniedTuples));
          } else {
            allMeasureGroups.add(new OlapRoleMeasureGroupAllPermissions(measureGroup));
          }
        }
      }
      return allMeasureGroups;
    } finally {
      errorManager.popContext();
    }
  }

  @Nullable
  private OlapIterator<? extends OlapTuple> validateAllowedCells(
      @NotNull OlapRoleDefinitionApplyValidationContext validationContext,
      @NotNull OlapSchema schema,
      @NotNull OlapCube cube,
      @NotNull IOlapBuilderBaseFactsDef measureGroup,
      @NotNull OlapRoleMeasureGroupDefinition measureGroupDefinition) {

    // Blank MDX yields null and skips tuple validation; a failed evaluation returns a non-null
    // entity, so it still reaches validateTuples.
    OlapEntity allowedCells = executeCellsMdxExpression(validationContext, schema, cube,
                                                        measureGroup,
                                                        OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_ERROR,
                                                        measureGroupDefinition.getAllowedCells());
    OlapIterator<? extends OlapTuple> allowedTuples;
    if (allowedCells != null) {
      // Passing true selects the ALLOWED variants of every error code reported while checking
      // these tuples.
      allowedTuples = validateTuples(validationContext, cube, measureGroup, allowedCells, true);
    } else {
      allowedTuples = null;
    }
    return allowedTuples;
  }

  @Nullable
  private OlapIterator<? extends OlapTuple> validateDeniedCells(
      @NotNull OlapRoleDefinitionApplyValidationContext validationContext,
      @NotNull OlapSchema schema,
      @NotNull OlapCube cube,
      @NotNull IOlapBuilderBaseFactsDef measureGroup,
      @NotNull OlapRoleMeasureGroupDefinition measureGroupDefinition) {
    OlapEntity deniedCells = executeCellsMdxExpression(validationContext, schema, cube,
                                                       measureGroup,
                                                       OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_ERROR,
                                                       measureGroupDefinition.getDeniedCells());

    OlapIterator<? extends OlapTuple> deniedTuples;
    if (deniedCells != null) {
      // Passing false selects the DENIED variants of the error codes, so messages name the denied
      // expression.
      deniedTuples = validateTuples(validationContext, cube, measureGroup, deniedCells, false);
    } else {
      deniedTuples = null;
    }
    return deniedTuples;
  }

  /**
   * Returns null when no expression was given, the evaluated entity on success, and
   * OlapNullEntity.INSTANCE after an evaluation error. Callers can therefore tell "not provided"
   * apart from "failed". Both caught exception types are logged and turned into an error that
   * carries the given code and the measure group name; other exceptions propagate.
   */
  @Nullable
  private OlapEntity executeCellsMdxExpression(@NotNull OlapRoleDefinitionApplyValidationContext validationContext,
                                               @NotNull OlapSchema schema,
                                               @NotNull OlapCube cube,
                                               @NotNull IOlapBuilderBaseFactsDef measureGroup,
                                               @NotNull OlapRoleDefinitionErrorCode errorCode,
                                               @Nullable String mdx) {
    OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
    try {
      if (CdStringUtils.isNullOrBlank(mdx)) {
        return null;
      }

      return OlapRolePermissionsBuilderHelper.executeMdxExpressionWithNoEval(validationContext, schema, cube, mdx);
    } catch (CdMdxException ex) {
      LOGGER.error("Role measure-group permissions setup : reporting an MDX (allowed/denied cells) evaluation error", ex);
      errorManager.addError(new OlapRoleDefinitionError(ex.getError(), errorCode, measureGroup.getName(), ex.getError()));
    } catch (CdRuntimeException ex) {
      LOGGER.error("Role measure-group permissions setup : reporting an MDX (allowed/denied cells) evaluation error", ex);
      errorManager.addError(new OlapRoleDefinitionError(ex.getError(), errorCode, measureGroup.getName(), ex.getError()));
    }
    // Reached only after one of the catch blocks has recorded an error.
    return OlapNullEntity.INSTANCE;
  }

  /**
   * A single tuple is wrapped in a one-element iterator so that it follows the same path as a
   * tuple set. Any other result type is reported as a type mismatch using its friendly type name,
   * and null is returned, so that side carries no restriction.
   */
  @Nullable
  private OlapIterator<? extends OlapTuple> validateTuples(@NotNull OlapRoleDefinitionApplyValidationContext validationContext,
                                                           @NotNull OlapCube cube,
                                                           @NotNull IOlapBuilderBaseFactsDef measureGroup,
                                                           @NotNull OlapEntity result,
                                                           boolean isAllowed) {
    OlapIterator<? extends OlapTuple> tuples;
    if (result instanceof OlapTuple) {
      tuples = OlapIteratorFactory.singleton((OlapTuple) result);
      return validateTupleSet(validationContext, cube, measureGroup, tuples, isAllowed);
    } else if (result instanceof OlapTupleSet) {
      tuples = ((OlapTupleSet) result).getIterator(false);
      return validateTupleSet(validationContext, cube, measureGroup, tuples, isAllowed);
    } else {
      OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
      errorManager.addError(
          isAllowed ? OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TYPE_MISMATCH :
              OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TYPE_MISMATCH,
          measureGroup.getName(),
          result.getFriendlyTypeName());

      return null;
    }
  }

  /**
   * Walks every tuple and numbers them from 1. A tuple counts as usable only if it passes, in
   * order, the null, invalid, existence, no-measure and dimensionality checks. Because of the &&
   * short-circuit, only the first failing check reports. For example, with tuples [mdx-null,
   * valid, non-existing], tuple 1 gets a NULL error, tuple 2 passes, and tuple 3 gets a NON_EXIST
   * error; isEmpty ends false, so no EMPTY error is added. The iterator is returned as is,
   * including tuples that failed.
   */
  private OlapIterator<? extends OlapTuple> validateTupleSet(@NotNull OlapRoleDefinitionApplyValidationContext validationContext,
                                                             @NotNull OlapCube cube,
                                                             @NotNull IOlapBuilderBaseFactsDef measureGroup,
                                                             @NotNull OlapIterator<? extends OlapTuple> tuples,
                                                             boolean isAllowed) {
    OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();

    boolean isEmpty = true;
    // Resetting first ensures the walk starts at the first tuple whatever position the iterator
    // was handed over in.
    tuples.reset();

    OlapTuple tuple;
    int number = 1;
    while ((tuple = tuples.next()) != null) {
      // Check not null (even if it is a mdx null tuple)
      if (validateNotNull(validationContext, measureGroup, tuple, number, isAllowed) &&
          validateNotInvalid(validationContext, measureGroup, tuple, number, isAllowed) &&
          validateExists(validationContext, measureGroup, tuple, number, isAllowed) &&
          // Validate no measure in tuple
          validateHasNoMeasure(validationContext, measureGroup, tuple, number, isAllowed) &&
          // Validate dimensionality
          validateDimensionality(validationContext, cube, measureGroup, tuple, number, isAllowed)) {

        isEmpty = false;
      }

      number++;
    }

    // The EMPTY error fires when no tuple passed every check, including when the set had no tuples
    // at all.
    if (isEmpty) {
      errorManager.addError(
          isAllowed ? OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_EMPTY :
              OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_EMPTY,
          measureGroup.getName());
    }
    return tuples;
  }

  private boolean validateNotNull(@NotNull OlapRoleDefinitionApplyValidationContext validationContext,
                                  @NotNull IOlapBuilderBaseFactsDef measureGroup,
                                  @NotNull OlapTuple tuple,
                                  int number,
                                  boolean isAllowed) {
    if (tuple.isMdxNull()) {
      OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
      // Tuples are identified in messages by their 1-based position, e.g. "nb:3" for the third
      // tuple.
      String tupleString = "nb:" + number;
      errorManager.addError(
          isAllowed ? OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_NULL :
              OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_NULL,
          measureGroup.getName(),
          tupleString);
      return false;
    }
    return true;
  }

  private boolean validateNotInvalid(@NotNull OlapRoleDefinitionApplyValidationContext validationContext,
                                     @NotNull IOlapBuilderBaseFactsDef measureGroup,
                                     @NotNull OlapTuple tuple,
                                     int number,
                                     boolean isAllowed) {
    if (tuple.isInvalid()) {
      OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
      String tupleString = "nb:" + number;

      errorManager.addError(
          isAllowed ? OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_INVALID :
              OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_INVALID,
          measureGroup.getName(),
          tupleString);
      return false;
    }
    return true;
  }

  private boolean validateExists(@NotNull OlapRoleDefinitionApplyValidationContext validationContext,
                                 @NotNull IOlapBuilderBaseFactsDef measureGroup,
                                 @NotNull OlapTuple tuple,
                                 int number,
                                 boolean isAllowed) {
    if (!tuple.exists(null)) {
      OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
      String tupleString = "nb:" + number;
      errorManager.addError(
          isAllowed ? OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_NON_EXIST :
              OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_NON_EXIST,
          measureGroup.getName(),
          tupleString);
      return false;
    }
    return true;
  }

  private boolean validateHasNoMeasure(@NotNull OlapRoleDefinitionApplyValidationContext validationContext,
                                       @NotNull IOlapBuilderBaseFactsDef measureGroup,
                                       @NotNull OlapTuple tuple,
                                       int number,
                                       boolean isAllowed) {
    // Cell restrictions must not name a measure, since the measure group already fixes the
    // measures; the error includes the offending measure's name.
    OlapMember measureMember = tuple.getMeasureMember();
    if (measureMember != null) {
      OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
      OlapNameContext nameContext = validationContext.getNameContext();

      String tupleString = "nb:" + number;
      errorManager.addError(
          isAllowed ? OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_MEASURE :
              OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_MEASURE,
          measureGroup.getName(),
          tupleString,
          measureMember.getName(nameContext));
      return false;
    }
    return true;
  }

  private boolean validateDimensionality(@NotNull OlapRoleDefinitionApplyValidationContext validationContext,
                                         @NotNull OlapCube cube,
                                         @NotNull IOlapBuilderBaseFactsDef measureGroup,
                                         @NotNull OlapTuple tuple,
                                         int number,
                                         boolean isAllowed) {

    // Every member's dimension must belong to this measure group's fact manager. The first member
    // whose dimension is missing is reported by name, and the remaining members are not checked.
    OlapFactMeasureGroupBaseManager factBaseManager = cube.getFactManager(measureGroup.getName());

    OlapMember member;
    for (int idx = 0; idx < tuple.getMemberCount(); idx++) {
      member = tuple.getMember(idx);
      OlapDimension dimension = member.getDimension();

      if (!factBaseManager.containsDimension(dimension)) {
        OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
        OlapNameContext nameContext = validationContext.getNameContext();
        String tupleString = "nb:" + number;

        errorManager.addError(
            isAllowed ? OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_ALLOWED_CELLS_TUPLE_DIMENSIONALITY :
                OlapRoleDefinitionErrorCode.MDX_EVAL_MEASURE_GROUP_DENIED_CELLS_TUPLE_DIMENSIONALITY,
            measureGroup.getName(),
            tupleString,
            dimension.getName(nameContext));
        return false;
      }
    }
    return true;
  }

  @Nullable
  private IOlapBuilderBaseFactsDef resolveMeasureGroup(@NotNull OlapCube cube, @NotNull String measureGroupName) {
    // Names are compared case-insensitively, and the first matching fact in the cube wins; null
    // tells the caller the name is unknown.
    for (IOlapBuilderBaseFactsDef measureGroup : cube.getCubeFacts()) {
      if (OlapCaseInsensitiveName.equals(measureGroup.getName(), measureGroupName)) {
        return measureGroup;
      }
    }
    return null;
  }
}
