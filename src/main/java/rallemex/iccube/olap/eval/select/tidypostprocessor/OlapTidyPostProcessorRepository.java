/*
 * Keeps one shared registry of tidy post-processors keyed by their names. The private constructor
 * fills it once with three processors. Callers list the registered names or look one up by name,
 * getting null when no processor is stored under that key.
 */
package rallemex.iccube.olap.eval.select.tidypostprocessor;

import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapTidyPostProcessorRepository
{
    public static final OlapTidyPostProcessorRepository INSTANCE = new OlapTidyPostProcessorRepository();

    private final Map<String,OlapTidyPostProcessor> processors = new CdCaseInsensitiveHashMap<>();

    private OlapTidyPostProcessorRepository()
    {
        register(new OlapDimensionPropertiesTidyPostProcessor());
        register(new OlapMdxResultTidyPostProcessor());
        register(new OlapMultiLinearRegressionTidyPostProcessor());
    }

    private void register(OlapTidyPostProcessor processor)
    {
        // The key is the processor's own name, and Map.put replaces an earlier processor
        // registered under an equal key.
        this.processors.put(processor.getName(),processor);
    }

    public Set<String> getTidyPostProcessorNames()
    {
        return this.processors.keySet();
    }

    public @Nullable OlapTidyPostProcessor getTidyPostProcessor(String name)
    {
        return this.processors.get(name);
    }
}
