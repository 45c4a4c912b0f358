/*
 * Runs the create-measure-group wizard, whose step list is inherited state and whose step models
 * are read back by index. validate is called per active step and returns the steps to append. The
 * cube-name step exists only when no cube name was supplied at creation, so the index helpers
 * shift by one depending on cubeName. getCreatedMeasureGroupFromUI then merges the separate step
 * models into the name-step model and returns it.
 */
package rallemex.iccube.builder.ux.meta.facts.wizard;

import rallemex.common.collection.CdCollections;
import rallemex.common.utils.CdClassUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.datasource.facts.OlapBuilderLinkXmlDefinition;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.iccube.builder.model.impl.OlapBuilderSchema;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizard;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardProps;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class UxBuilderCreateMeasureGroupWizard extends UxBuilderWizard {

  /**
   * Cube name supplied at creation. When it is null or blank, the wizard adds its own cube-name
   * step, and every index helper below depends on this.
   */
  @Nullable
  private String cubeName;

  public UxBuilderCreateMeasureGroupWizard(@Nullable UxBuilderWizardProps props, List<UxBuilderWizardStep> steps) {
    super(props, steps);
    // Without props the cube name stays null; create passes props only for a non-blank name, so a
    // null name and a blank one lead to the same step layout.
    cubeName = props != null ? props.getStringProperty("cubeName") : null;
  }

  /**
   * Create a new wizard:
   * - Choose between detailed/fast setup
   * - Cube name (if not provided)
   * - Name / Description / Data view
   * - Measures (fast: predefined from the table columns)
   * - Mappings
   *
   * @param cubeName optional cube name if creating the measure group from a cube.
   *                 if {@code null} then a step to set the cube name will be shown
   * @return the newly created wizard
   */
  public static UxBuilderCreateMeasureGroupWizard create(@Nullable String cubeName) {
    // Props stay null for a blank name, which the constructor turns into a null cubeName.
    UxBuilderWizardProps props = null;
    if (CdStringUtils.isNotNullAndNotBlank(cubeName)) {
      props = new UxBuilderWizardProps();
      props.addProperty("cubeName", cubeName);
    }

    List<UxBuilderWizardStep> steps = new ArrayList<>();
    // Only the setup-type step and a more() step exist at first; the rest are added when validate
    // runs on step 0 and on the name step.
    steps.add(UxBuilderCreateMeasureGroupWizardSteps.setupType());
    steps.add(UxBuilderCreateMeasureGroupWizardSteps.more());

    return new UxBuilderCreateMeasureGroupWizard(props, steps);
  }

  private int STEP_TYPE() { return 0; }
  private int STEP_CUBE_NAME() { return 1; }
  /**
   * Index layout without a cube name: type 0, cube name 1, name 2, measures 3, mappings 4. With a
   * cube name: type 0, name 1, measures 2, mappings 3. STEP_CUBE_NAME is meaningful only in the
   * first layout.
   */
  private int STEP_NAME() { return CdStringUtils.isNullOrBlank(cubeName) ? 2 : 1; }
  private int STEP_MEASURES() { return CdStringUtils.isNullOrBlank(cubeName) ? 3 : 2; }
  private int STEP_MAPPINGS() { return CdStringUtils.isNullOrBlank(cubeName) ? 4 : 3; }

  public boolean isMeasureFast() {
    int stepNB = STEP_TYPE();
    // Guards the index, so a step list without the type step reports false instead of failing.
    if (stepNB < steps.size()) {
      UxBuilderMeasureGroupSetupTypeForm setupTypeFORM = steps.get(stepNB).getModel();
      UxBuilderMeasureGroupSetupType setupType = setupTypeFORM.getSetupType();
      return setupType == UxBuilderMeasureGroupSetupType.FAST;
    }
    return false;
  }

  /**
   * Validate the current step in the wizard and return information for the UX
   *
   * @return the UI data that the ux has to present
   */
  public UxBuilderWizardValidation validate(OlapBuilderSchema schema, int activeStep) {
    // Step 0 adds the cube-name step only when no name was supplied, which is what shifts the
    // index helpers.
    if (activeStep == STEP_TYPE()) {
      List<UxBuilderWizardStep> newSteps = new ArrayList<>();

      if (CdStringUtils.isNullOrBlank(cubeName)) {
        newSteps.add(UxBuilderCreateMeasureGroupWizardSteps.cubeName());
      }

      newSteps.add(UxBuilderCreateMeasureGroupWizardSteps.name());
      newSteps.add(UxBuilderCreateMeasureGroupWizardSteps.more());

      return new UxBuilderWizardValidation(activeStep, newSteps);
    }

    // The setup type chosen on step 0 selects which measures step is built. The name-step model is
    // passed along so the new steps can copy its data table id.
    if (activeStep == STEP_NAME()) {
      UxBuilderMeasureGroupSetupTypeForm setupTypeFORM = steps.get(STEP_TYPE()).getModel();
      UxBuilderMeasureGroupSetupType setupType = setupTypeFORM.getSetupType();

      OlapBuilderFacts measureGroup = steps.get(STEP_NAME()).getModel();
      switch (setupType) {
        case DETAILED: {
          return new UxBuilderWizardValidation(activeStep, createDetailedSetupSteps(schema, measureGroup));
        }
        case FAST: {
          return new UxBuilderWizardValidation(activeStep, createFastSetupSteps(schema, measureGroup));
        }
      }
    }

    // Only the mappings step is validated here; the cube-name and measures steps fall through to a
    // plain result with no new steps.
    if (activeStep == STEP_MAPPINGS()) {
      OlapBuilderFacts mappings = steps.get(STEP_MAPPINGS()).getModel();
      validateMappings(schema, mappings);
    }

    return new UxBuilderWizardValidation(activeStep);
  }

  private void validateMappings(OlapBuilderSchema schema, OlapBuilderFacts<?> measureGroup) {
    // A link counts as unmapped when it is null or its link type is NOT_SPECIFIED. The dimension
    // names of these links are looked up by UUID, with an empty string as the coales fallback, and
    // joined with ", " into the FACT_LINKS_MISSING error.
    List<OlapBuilderLinkXmlDefinition> notMapped = measureGroup.getLinks().stream().filter(l -> l == null || l.getLink().getType() == OlapBuilderDataViewLinksType.NOT_SPECIFIED).collect(Collectors.toList());
    if (!notMapped.isEmpty()) {
      String notSpecified = CdCollections.toString(notMapped, "", ", ", link -> CdClassUtils.coales(schema.getDimensionByUUID(link.getDimensionId()), IOlapBuilderNamedDef::getName, ""));
      throw new OlapBuilderErrorException(OlapBuilderErrorCode.FACT_LINKS_MISSING, "", notSpecified);
    }
  }

  /**
   * The detailed and fast variants differ only in the fast flag passed to the measures step; both
   * end with the mappings step.
   */
  private static List<UxBuilderWizardStep> createDetailedSetupSteps(OlapBuilderSchema schema, OlapBuilderFacts measureGroup) {
    List<UxBuilderWizardStep> newSteps = new ArrayList<>();
    newSteps.add(UxBuilderCreateMeasureGroupWizardSteps.measures(schema, measureGroup, /*fast*/ false));
    newSteps.add(UxBuilderCreateMeasureGroupWizardSteps.mappings(measureGroup));
    return newSteps;
  }

  private static List<UxBuilderWizardStep> createFastSetupSteps(OlapBuilderSchema schema, OlapBuilderFacts measureGroup) {
    List<UxBuilderWizardStep> newSteps = new ArrayList<>();
    newSteps.add(UxBuilderCreateMeasureGroupWizardSteps.measures(schema, measureGroup, /*fast*/ true));
    newSteps.add(UxBuilderCreateMeasureGroupWizardSteps.mappings(measureGroup));
    return newSteps;
  }

  /**
   * Create a measure group according to the pairs of data entered by the user
   *
   * @return the created measure group
   */
  @Nullable
  public IOlapBuilderBaseFactsDef getCreatedMeasureGroupFromUI() {
    // Reads the setup type and the name-step model again, so the steps must still be in the layout
    // validate built.
    UxBuilderMeasureGroupSetupTypeForm setupTypeFORM = steps.get(STEP_TYPE()).getModel();
    UxBuilderMeasureGroupSetupType setupType = setupTypeFORM.getSetupType();

    OlapBuilderFacts measureGroup = steps.get(STEP_NAME()).getModel();
    switch (setupType) {
      case DETAILED: {
        return getCreatedMeasureGroupFromDetailedSetup(measureGroup);
      }
      case FAST: {
        return getCreatedMeasureGroupFromFastSetup(measureGroup);
      }
    }

    return null;
  }

  private IOlapBuilderBaseFactsDef getCreatedMeasureGroupFromDetailedSetup(OlapBuilderFacts measureGroup) {
    return getCreatedMeasureGroupFromSetup(measureGroup);
  }

  private IOlapBuilderBaseFactsDef getCreatedMeasureGroupFromFastSetup(OlapBuilderFacts measureGroup) {
    OlapBuilderFacts facts = (OlapBuilderFacts) getCreatedMeasureGroupFromSetup(measureGroup);
    // Fast setup also applies fixForSelectedMeasures to the merged model, whose measures come from
    // the fast step that created them already selected.
    facts.fixForSelectedMeasures();
    return facts;
  }

  private IOlapBuilderBaseFactsDef getCreatedMeasureGroupFromSetup(OlapBuilderFacts measureGroup) {
    // Measures and mappings come from their own steps' models, which are separate objects from the
    // name-step model. The name-step model receives their values and is itself returned, not a
    // copy.
    OlapBuilderFacts measures = (OlapBuilderFacts) steps.get(STEP_MEASURES()).getModel();
    OlapBuilderFacts mappings = (OlapBuilderFacts) steps.get(STEP_MAPPINGS()).getModel();

    // The cube name comes from the wizard's own step when none was supplied, otherwise from the
    // value given to the constructor.
    if (CdStringUtils.isNullOrBlank(cubeName)) {
      OlapBuilderFacts wCubeName = (OlapBuilderFacts) steps.get(STEP_CUBE_NAME()).getModel();
      measureGroup.setCubeName(wCubeName.getCubeName());
    } else {
      measureGroup.setCubeName(cubeName);
    }

    measureGroup.setDefinedMeasures(measures.getDefinedMeasures());
    measureGroup.setUxMappings(mappings.getUxMappings());
    return measureGroup;
  }
}
