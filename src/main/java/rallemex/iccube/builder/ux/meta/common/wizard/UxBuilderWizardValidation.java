/*
 * The result of validating a wizard: the index of the active step, an optional list of steps and
 * an optional use-case title. The copy constructor extends an existing result with one more step
 * without touching the original's list.
 */
package rallemex.iccube.builder.ux.meta.common.wizard;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxBuilderWizardValidation {
  /**
   * Fixed at construction, including when copying.
   */
  protected final int activeStep;
  @Nullable protected final List<UxBuilderWizardStep> steps;

  @Nullable private String useCaseTitle;

  /**
   * Leaves steps null, so later addStep calls are ignored.
   */
  public UxBuilderWizardValidation(int activeStep) {
    this(activeStep, null, null);
  }

  public UxBuilderWizardValidation(int activeStep, @Nullable List<UxBuilderWizardStep> steps) {
    this(activeStep, steps, null);
  }

  public UxBuilderWizardValidation(int activeStep, @Nullable List<UxBuilderWizardStep> steps, @Nullable String useCaseTitle) {
    this.activeStep = activeStep;
    this.steps = steps;
    this.useCaseTitle = useCaseTitle;
  }

  /**
   * Builds a fresh list: for example, a result holding two steps gives a copy holding three while
   * the original keeps two, and a null original list gives a copy holding only the new step.
   */
  public UxBuilderWizardValidation(UxBuilderWizardValidation existing, UxBuilderWizardStep step) {
    activeStep = existing.activeStep;
    steps = new ArrayList<>();
    if (existing.steps != null)
      steps.addAll(existing.steps);
    steps.add(step);
    useCaseTitle = existing.useCaseTitle;
  }

  /**
   * A result built without a list drops the step silently instead of creating one.
   */
  public void addStep(UxBuilderWizardStep step) {
    if (steps != null) {
      steps.add(step);
    }
  }

  public int getActiveStep() {
    return activeStep;
  }

  @Nullable
  public List<UxBuilderWizardStep> getSteps() {
    return steps;
  }

  @Nullable
  public String getUseCaseTitle() {
    return useCaseTitle;
  }

  public void setUseCaseTitle(String useCaseTitle) {
    this.useCaseTitle = useCaseTitle;
  }
}
