/*
 * Abstract subtype of the builder action for view wizard actions; it adds no members of its own.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.iccube.builder.model.impl.OlapBuilderAction;

public abstract class OlapBuilderViewWizardAction extends OlapBuilderAction {
}
