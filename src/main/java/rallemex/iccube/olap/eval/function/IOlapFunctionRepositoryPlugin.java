/*
 * Extension point handed a function repository. It returns a list of functions and reports
 * configuration failures by throwing OlapConfigurationException.
 */
package rallemex.iccube.olap.eval.function;

import rallemex.iccube.configuration.OlapConfigurationException;

import java.util.List;

public interface IOlapFunctionRepositoryPlugin {
    List<OlapFunction> register(OlapFunctionRepository repository) throws OlapConfigurationException;
}
