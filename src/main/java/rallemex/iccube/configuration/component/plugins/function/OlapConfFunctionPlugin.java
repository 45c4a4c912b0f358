/*
 * Serves as the common base for XML-configured plugins that add functions to a function
 * repository.
 */
package rallemex.iccube.configuration.component.plugins.function;

import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.configuration.component.plugins.OlapConfPlugin;
import rallemex.iccube.olap.eval.function.IOlapFunctionRepositoryPlugin;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.OlapFunctionRepository;

import java.util.List;

public abstract class OlapConfFunctionPlugin extends OlapConfPlugin implements IOlapFunctionRepositoryPlugin  {
    /**
     * Subclasses must report configuration problems as OlapConfigurationException and return the
     * functions they registered.
     */
    @Override
    public abstract List<OlapFunction> register(OlapFunctionRepository repository) throws OlapConfigurationException;
}
