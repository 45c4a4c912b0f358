/*
 * Binds the generic validation interface to OlapBuilderValidationContext. The parent and child
 * types stay open as parameters, and each must itself implement this interface.
 */
package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.validation.IOlapValidationEnabled;

public interface IOlapBuilderValidationEnabled<PARENT extends IOlapBuilderValidationEnabled,
                                               CHILD extends IOlapBuilderValidationEnabled>
  extends IOlapValidationEnabled<OlapBuilderValidationContext, PARENT, CHILD> {
}
