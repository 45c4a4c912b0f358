/*
 * One wizard step: an id, behaviour flags, an optional model object and an optional filter that
 * picks which of the model's properties the step shows. Most fields are fixed at construction. The
 * model, the description tag and the full-width flag can be changed later, and the two fluent
 * methods return the same instance so they can be chained after a factory call.
 */
package rallemex.iccube.builder.ux.meta.common.wizard;

import rallemex.iccube.builder.ux.meta.common.model.UxModelPropertyFilter;

import org.jetbrains.annotations.Nullable;

public class UxBuilderWizardStep {
  private final String id;
  private final boolean optional;
  private final boolean validate;
  private final boolean autoNext;
  private final boolean modelHideFieldName;
  /**
   * Not final, so withFullWidth can switch it on after construction; nothing switches it back off.
   */
  private boolean modelFullWidth;
  @Nullable private final UxModelPropertyFilter modelProps;

  @Nullable private Object model;
  @Nullable private String descriptionTag;

  /**
   * Every flag is false and there is no model; only the id and the filter are set.
   */
  public UxBuilderWizardStep(String id, @Nullable UxModelPropertyFilter modelProps) {
    this(id, false, false, false, false, false, null, modelProps);
  }

  public UxBuilderWizardStep(String id, boolean optional, boolean validate, boolean autoNext, boolean modelHideFieldName, boolean modelFullWidth, @Nullable Object model, @Nullable UxModelPropertyFilter modelProps) {
    this.id = id;
    this.optional = optional;
    this.validate = validate;
    this.autoNext = autoNext;
    this.modelHideFieldName = modelHideFieldName;
    this.modelFullWidth = modelFullWidth;
    this.model = model;
    this.modelProps = modelProps;
  }

  public String getId() {
    return id;
  }

  public boolean isOptional() {
    return optional;
  }

  public boolean isValidate() {
    return validate;
  }

  public boolean isAutoNext() {
    return autoNext;
  }

  public boolean isModelHideFieldName() {
    return modelHideFieldName;
  }

  public boolean isModelFullWidth() {
    return modelFullWidth;
  }

  /**
   * The model typed as the caller expects it; the caller knows which model each step holds.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public <T> T getModel() {
    // The cast is unchecked, so a wrong type parameter only fails where the result is used.
    return (T) model;
  }

  public void setModel(@Nullable Object model) {
    this.model = model;
  }

  @Nullable
  public UxModelPropertyFilter getModelProps() {
    return modelProps;
  }

  /**
   * Overrides the id as the description key; see getActualDescriptionTag.
   */
  public UxBuilderWizardStep withDescriptionTag(String tag) {
    descriptionTag = tag;
    return this;
  }

  public UxBuilderWizardStep withFullWidth() {
    modelFullWidth = true;
    return this;
  }

  public String getActualDescriptionTag() {
    // Falls back to the id, so a step "wizard.props" with no tag set gives "wizard.props".
    return descriptionTag == null ? id : descriptionTag;
  }
}
