/*
 * A wizard is an ordered list of steps plus optional shared properties; only the step list can be
 * replaced after construction.
 */
package rallemex.iccube.builder.ux.meta.common.wizard;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxBuilderWizard {
  /**
   * Null when the one-argument constructor is used, so callers must check it before reading
   * properties.
   */
  @Nullable protected final UxBuilderWizardProps props;

  protected List<UxBuilderWizardStep> steps;

  public UxBuilderWizard(List<UxBuilderWizardStep> steps) {
    this(null, steps);
  }

  public UxBuilderWizard(@Nullable UxBuilderWizardProps props, List<UxBuilderWizardStep> steps) {
    this.props = props;
    this.steps = steps;
  }

  @Nullable
  public UxBuilderWizardProps getProps() {
    return props;
  }

  public List<UxBuilderWizardStep> getSteps() {
    return steps;
  }

  /**
   * The list is stored as given, without copying, so later changes to it by the caller show up
   * here.
   */
  public void setSteps(List<UxBuilderWizardStep> steps) {
    this.steps = steps;
  }
}
