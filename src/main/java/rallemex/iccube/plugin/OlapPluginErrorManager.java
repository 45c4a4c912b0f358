/*
 * Collects the CdError carried by each configuration exception passed in, in arrival order.
 * getErrors returns the same live list, so errors added later also show through references
 * obtained earlier.
 */
package rallemex.iccube.plugin;

import rallemex.common.exception.CdError;
import rallemex.iccube.configuration.OlapConfigurationException;

import java.util.ArrayList;
import java.util.List;

public class OlapPluginErrorManager {

  private final List<CdError> errors;

  public OlapPluginErrorManager() {
    this.errors = new ArrayList<CdError>();
  }

  public List<CdError> getErrors() {
    return errors;
  }

  public void collectError(OlapConfigurationException error) {
    errors.add(error.getError());
  }

}
