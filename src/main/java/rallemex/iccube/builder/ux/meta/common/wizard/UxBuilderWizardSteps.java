/*
 * Static factories for wizard steps, all funnelling into the full create overload with fixed
 * defaults. None of them sets optional, modelHideFieldName or modelFullWidth. The props variants
 * use STEP_PROPS unless an id is passed, default validate and autoNext to false, and leave the
 * filter null. The propsInclude and propsExclude variants attach a filter built from the given
 * properties.
 */
package rallemex.iccube.builder.ux.meta.common.wizard;

import rallemex.common.property.CdProperty;
import rallemex.iccube.builder.ux.meta.common.model.UxModelPropertyExcludeFilter;
import rallemex.iccube.builder.ux.meta.common.model.UxModelPropertyFilter;
import rallemex.iccube.builder.ux.meta.common.model.UxModelPropertyIncludeFilter;

import org.jetbrains.annotations.Nullable;

public class UxBuilderWizardSteps {
  /**
   * Fixed step ids used by more() and by the props factories that take no id.
   */
  public static final String STEP_MORE = "wizard.more";
  public static final String STEP_PROPS = "wizard.props";

  public static UxBuilderWizardStep create(String id, boolean optional, boolean validate, boolean autoNext, boolean modelHideFieldName, boolean modelFullWidth, @Nullable Object model, @Nullable UxModelPropertyFilter modelProps) {
    return new UxBuilderWizardStep(id, optional, validate, autoNext, modelHideFieldName, modelFullWidth, model, modelProps);
  }

  /**
   * Same as the full overload with no property filter, so the step shows every model property.
   */
  public static UxBuilderWizardStep create(String id, boolean optional, boolean validate, boolean autoNext, boolean modelHideFieldName, boolean modelFullWidth, @Nullable Object model) {
    return create(id, optional, validate, autoNext, modelHideFieldName, modelFullWidth, model, null);
  }

  /**
   * A step with no model and no filter; only the id STEP_MORE is set.
   */
  public static UxBuilderWizardStep more() {
    return create(STEP_MORE, false, false, false, false, false, null, null);
  }

  public static UxBuilderWizardStep props(Object model) {
    return props(false, model);
  }

  public static UxBuilderWizardStep props(String id, Object model) {
    return props(id, model, false, false);
  }

  /**
   * Gives the same step as props(boolean, Object); only the argument order differs.
   */
  public static UxBuilderWizardStep props(Object model, boolean validate) {
    return create(STEP_PROPS, false, validate, false, false, false, model, null);
  }

  public static UxBuilderWizardStep props(Object model, boolean validate, boolean autonext) {
    return create(STEP_PROPS, false, validate, autonext, false, false, model, null);
  }

  /**
   * The only props overload that sets both a custom id and autoNext.
   */
  public static UxBuilderWizardStep props(String id, Object model, boolean validate, boolean autonext) {
    return create(id, false, validate, autonext, false, false, model, null);
  }

  public static UxBuilderWizardStep props(String id, Object model, boolean validate) {
    return create(id, false, validate, false, false, false, model, null);
  }

  public static UxBuilderWizardStep props(boolean validate, Object model) {
    return create(STEP_PROPS, false, validate, false, false, false, model, null);
  }

  public static UxBuilderWizardStep props(Object model, UxModelPropertyFilter props) {
    return props(false, model, props);
  }

  public static UxBuilderWizardStep props(boolean validate, Object model, UxModelPropertyFilter props) {
    return create(STEP_PROPS, false, validate, false, false, false, model, props);
  }

  /**
   * Groups stay enabled because the one-argument-array filter constructor is used.
   */
  public static UxBuilderWizardStep propsInclude(Object model, CdProperty... props) {
    return propsInclude(false, model, props);
  }

  public static UxBuilderWizardStep propsInclude(boolean validate, Object model, CdProperty... props) {
    return props(validate, model, new UxModelPropertyIncludeFilter(props));
  }

  /**
   * The only factory here that builds a filter with groups turned off.
   */
  public static UxBuilderWizardStep propsIncludeWithoutGroups(boolean validate, Object model, CdProperty... props) {
    return props(validate, model, new UxModelPropertyIncludeFilter(false, props));
  }

  /**
   * The same include filter as propsInclude, but under a caller-chosen id instead of STEP_PROPS.
   */
  public static UxBuilderWizardStep propsInclude(String id, boolean validate, Object model, CdProperty... props) {
    return create(id, false, validate, false, false, false, model, new UxModelPropertyIncludeFilter(props));
  }

  public static UxBuilderWizardStep propsExclude(Object model, CdProperty... props) {
    return propsExclude(false, model, props);
  }

  /**
   * The step shows every model property except the listed ones; with no properties listed, it
   * shows all of them.
   */
  public static UxBuilderWizardStep propsExclude(boolean validate, Object model, CdProperty... props) {
    return props(validate, model, new UxModelPropertyExcludeFilter(props));
  }
}
