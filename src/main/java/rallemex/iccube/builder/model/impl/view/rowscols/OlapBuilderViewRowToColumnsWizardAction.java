/*
 * Describes the row-to-columns wizard action with fixed strings: a name and a style that share one
 * value, plus caption and description identifiers.
 */
package rallemex.iccube.builder.model.impl.view.rowscols;

import rallemex.iccube.builder.model.impl.view.common.OlapBuilderViewWizardAction;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderViewRowToColumnsWizardAction
    extends OlapBuilderViewWizardAction
{
  @Override
  public String getName()
  {
    return "viewWizard";
  }

  @Override
  public String getCaption()
  {
    return "viewRowToColumnsWizardCaption";
  }

  @Override
  @Nullable
  public String getDescription()
  {
    return "viewRowToColumnsWizardDescription";
  }

  @Override
  @Nullable
  public String getStyleName()
  {
    return "viewWizard";
  }
}
