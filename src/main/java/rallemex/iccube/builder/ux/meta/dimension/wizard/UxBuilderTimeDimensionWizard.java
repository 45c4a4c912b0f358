/*
 * Drives a multi-step wizard that creates a time dimension. validate is called once per active
 * step: it checks the form filled on that step and returns the step or steps to show next.
 * getModel then turns the filled forms into a dimension definition. Step 0 yields the main form
 * (name, date range, data view, time column), step 1 validates it and yields the main-hierarchy
 * level picker, and step 2 validates those levels and yields the secondary-hierarchy picker. The
 * wizard holds no state of its own: everything lives in the step models passed in, which are read
 * by fixed index, so the step order built here and the indexes read later must stay in sync.
 */
package rallemex.iccube.builder.ux.meta.dimension.wizard;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.collection.CdArrays;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderError;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;
import rallemex.iccube.builder.ux.meta.common.model.UxAutomodel;
import rallemex.iccube.builder.ux.meta.common.model.UxSchemaInfoReadI;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.builder2.cruncher.UxCruncherSchemaScriptParser;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class UxBuilderTimeDimensionWizard implements UxBuilderCreateDimensionWizard.UxTimeWizard {

  /**
   * Each branch validates the model of the step just completed and then builds the next steps. The
   * validation helpers end with throwIfError, so an invalid form stops the branch before any new
   * step is built.
   */
  @Override
  public UxBuilderWizardValidation validate(OlapRuntimeContext context, CdBabylonService babylon, UxSchemaInfoReadI schemaInfoReadI, List<UxBuilderWizardStep> steps, int activeStep) {
    // Step 0 has nothing to validate; it creates a fresh time dimension model that becomes the
    // model of the main form step.
    if (activeStep == 0) {
      List<UxBuilderWizardStep> newSteps = new ArrayList<>();
      OlapBuilderTimeWizardDimension timeDimension = new OlapBuilderTimeWizardDimension();
      newSteps.add(UxBuilderCreateDimensionWizardSteps.propsIncludeWithoutGroups(true, timeDimension,
          OlapBuilderTimeWizardDimension.NAME,
          OlapBuilderTimeWizardDimension.FROM,
          OlapBuilderTimeWizardDimension.TO,
          OlapBuilderTimeWizardDimension.DATA_VIEW,
          OlapBuilderTimeWizardDimension.TIME_COLUMN)
              .withDescriptionTag("timeDimWizard.step.main"));
      // A more() step follows the real step here and after step 1, but not after step 2, whose
      // picker is the last step getModel reads.
      newSteps.add(UxBuilderCreateDimensionWizardSteps.more());
      return new UxBuilderWizardValidation(activeStep, newSteps);
    }

    if (activeStep == 1) {
      // Index 1 holds the main form returned when step 0 was validated, so its model is the time
      // dimension created there.
      OlapBuilderTimeWizardDimension dimension = steps.get(1).getModel();
      validateTimeStep(dimension, schemaInfoReadI);

      List<UxBuilderWizardStep> newSteps = new ArrayList<>();
      MainHierarchiesTypes mainHierarchies = new MainHierarchiesTypes();
      // Preselects YEAR, QUARTER, MONTH and DAY as the default main hierarchy; the default
      // contains no WEEK and is not null, so it passes validateMainHierarchy unchanged.
      mainHierarchies.timeDimWizardMainHierarchyTypes = new OlapLevelType[]{
          OlapLevelType.YEAR,
          OlapLevelType.QUARTER,
          OlapLevelType.MONTH,
          OlapLevelType.DAY};

      newSteps.add(
          UxBuilderCreateDimensionWizardSteps.props("timeDimWizard.step.baseHierarchy", mainHierarchies, true)
              .withDescriptionTag("timeDimWizard.step.baseHierarchy"));

      newSteps.add(UxBuilderCreateDimensionWizardSteps.more());
      return new UxBuilderWizardValidation(activeStep, newSteps);
    }

    if (activeStep == 2) {
      MainHierarchiesTypes mainHierarchiesTypes = steps.get(2).getModel();
      validateMainHierarchy(mainHierarchiesTypes);

      List<UxBuilderWizardStep> newSteps = new ArrayList<>();
      // The secondary picker starts with a null level array and is built without the extra true
      // flag that the main picker passes.
      SecondaryHierarchiesTypes secondaryHierarchies = new SecondaryHierarchiesTypes();

      newSteps.add(UxBuilderCreateDimensionWizardSteps.props("timeDimWizard.step.otherHierarchies", secondaryHierarchies)
          .withDescriptionTag("timeDimWizard.step.otherHierarchies"));

      return new UxBuilderWizardValidation(activeStep, newSteps);
    }

    // Any step index other than 0, 1 or 2 is a programming error, since only these three steps are
    // handled.
    throw new CdShouldNotBeHereProgrammingException();
  }

  /**
   * Reads the forms by the same indexes validate used (1 main form, 2 main levels, 3 secondary
   * levels), so it must only be called once all three steps exist. The level arrays are converted
   * to lists and handed to buildDimension together with the dimension form. The returned list
   * holds that same form object as its only definition.
   */
  @Override
  public List<IOlapBuilderNamedDef> getModel(CdBabylonService babylonService, UxSchemaInfoReadI schemaInfoR, List<UxBuilderWizardStep> steps) {
    OlapBuilderTimeWizardDimension timeDim = steps.get(1).getModel();
    MainHierarchiesTypes mainHierarchiesTypes = steps.get(2).getModel();
    SecondaryHierarchiesTypes secondaryHierarchiesTypes = steps.get(3).getModel();
    UxCruncherSchemaScriptParser.buildDimension(babylonService, timeDim,
        CdArrays.asList(mainHierarchiesTypes.timeDimWizardMainHierarchyTypes),
        CdArrays.asList(secondaryHierarchiesTypes.timeDimWizardSecondaryHierarchyTypes));

    return Collections.singletonList(timeDim);
  }

  private void validateTimeStep(OlapBuilderTimeWizardDimension form, UxSchemaInfoReadI schemaInfoReadI) {
    // Errors are accumulated rather than thrown one by one, so the single throwIfError at the end
    // covers every problem found in the form.
    OlapBuilderErrorManager errorMgr = new OlapBuilderErrorManager(false);
    if (schemaInfoReadI.getDimensionNames().contains(form.getName())) {
      errorMgr.addError(new OlapBuilderError(OlapBuilderErrorCode.DIMENSION_DUPLICATED, form.getName()));
    }

    // Ordering is checked only when both bounds are set; a missing bound is reported separately
    // below, and only in the internal-table case.
    if (form.getFrom() != null && form.getTo() != null && form.getFrom().isAfter(form.getTo())) {
      errorMgr.addError(new OlapBuilderError(OlapBuilderErrorCode.TIME_DIMENSION_FROM_AFTER_TO_DATE, form.getFrom(), form.getTo()));
    }

    // With the internal table both range ends are required; otherwise the time column reference is
    // required instead, and it must resolve to an existing column of date type.
    if (form.useInternalTable()) {
      if (form.getFrom() == null) {
        errorMgr.addError(new OlapBuilderError(OlapBuilderErrorCode.FIELD_IS_NULL, OlapBuilderTimeWizardDimension.FROM.getName()));
      }
      if (form.getTo() == null) {
        errorMgr.addError(new OlapBuilderError(OlapBuilderErrorCode.FIELD_IS_NULL, OlapBuilderTimeWizardDimension.TO.getName()));
      }
    } else {
      if (form.getTimeWizardColumnRef() == null) {
        errorMgr.addError(new OlapBuilderError(OlapBuilderErrorCode.FIELD_IS_NULL, OlapBuilderTimeWizardDimension.TIME_COLUMN.getName()));
      } else {
        @Nullable
        IOlapBuilderDataColumnDef col = schemaInfoReadI.getColumnDef(form.getDefinedTableId(), form.getTimeWizardColumnRef());
        if (col == null) {
          errorMgr.addError(new OlapBuilderError(OlapBuilderErrorCode.UNEXPECTED_ERROR,
              "Could not find the defined column " + form.getTimeWizardColumnRef() + " in table " + form.getDefinedTableId()));
        } else if (!col.getType().isDateType()) {
          errorMgr.addError(new OlapBuilderError(OlapBuilderErrorCode.TIME_DIMENSION_COLUMN_TYPE_ERROR, col.getType().getShortName()));
        }
      }
    }

    errorMgr.throwIfError();
  }

  private void validateMainHierarchy(MainHierarchiesTypes form) {
    OlapBuilderErrorManager errorMgr = new OlapBuilderErrorManager(false);
    // Only a null array is rejected here; an empty array passes this check.
    if (form.timeDimWizardMainHierarchyTypes == null) {
      errorMgr.addError(new OlapBuilderError(OlapBuilderErrorCode.FIELD_IS_NULL, MainHierarchiesTypes.FROM.getName()));
    }

    // WEEK cannot be combined with MONTH, QUARTER or HALF_YEAR. For example, YEAR, WEEK, MONTH,
    // DAY collects {MONTH} and fails, while YEAR, WEEK, DAY passes. The conflicting types are
    // collected into a set, so each is named once and the order of names in the message is not
    // fixed.
    if (CdArrays.contains(OlapLevelType.WEEK, form.timeDimWizardMainHierarchyTypes)) {
      Set<OlapLevelType> noMatchingTypes = Arrays.stream(form.timeDimWizardMainHierarchyTypes)
          .filter(type -> type == OlapLevelType.MONTH || type == OlapLevelType.QUARTER || type == OlapLevelType.HALF_YEAR)
          .collect(Collectors.toSet());

      if (!noMatchingTypes.isEmpty()) {
        errorMgr.addError(new OlapBuilderError(OlapBuilderErrorCode.TIME_DIMENSION_WEEKLEVEL_NOT_COMPATIBLE_WITH_LEVELS,
            CdStringUtils.join(", ", noMatchingTypes, OlapLevelType::getName)));
      }
    }

    errorMgr.throwIfError();
  }

  /**
   * Form model for the main-hierarchy step; validate and getModel read its level array directly.
   */
  public static class MainHierarchiesTypes implements UxAutomodel {
    /**
     * Property descriptor that refers to the field below by its name as a string; its name is also
     * used in the FIELD_IS_NULL error.
     */
    public static final CdProperty FROM = new CdReadWriteProperty(MainHierarchiesTypes.class, "timeDimWizardMainHierarchyTypes", true);

    OlapLevelType[] timeDimWizardMainHierarchyTypes;
  }

  /**
   * Form model for the secondary-hierarchy step, converted to a list alongside the main levels in
   * getModel.
   */
  public static class SecondaryHierarchiesTypes implements UxAutomodel {
    public static final CdProperty FROM = new CdReadWriteProperty(SecondaryHierarchiesTypes.class, "timeDimWizardSecondaryHierarchyTypes", false);

    OlapLevelType[] timeDimWizardSecondaryHierarchyTypes;
  }
}
