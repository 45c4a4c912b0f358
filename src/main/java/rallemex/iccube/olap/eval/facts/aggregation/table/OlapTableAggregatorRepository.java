/*
 * Holds a registry that maps aggregator names to factories, stored in a CdCaseInsensitiveHashMap.
 * Every access synchronizes on that map, so reset, register and lookup can be called from
 * different threads.
 */
package rallemex.iccube.olap.eval.facts.aggregation.table;

import rallemex.iccube.configuration.OlapConfigurationErrorCode;
import rallemex.iccube.configuration.OlapConfigurationException;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapTableAggregatorRepository
{
	private final Map<String, IOlapFactTableAggregatorFactory> factories = new CdCaseInsensitiveHashMap<>();

	public void reset()
	{
		synchronized (factories)
		{
			factories.clear();
		}
	}

	public void register(String aggregatorName, IOlapFactTableAggregatorFactory factory) throws OlapConfigurationException
	{
		synchronized (factories)
		{
			// A name that is already registered is rejected with an OlapConfigurationException;
			// the existing factory is never replaced. Clear the registry with reset before
			// registering a name again.
			if (factories.containsKey(aggregatorName))
			{
				throw new OlapConfigurationException(OlapConfigurationErrorCode.GENERAL_ERROR, "Table Aggregator '" + aggregatorName + "' is already registers");
			}

			factories.put(aggregatorName, factory);
		}
	}

	@Nullable
	public IOlapFactTableAggregatorFactory lookupAggregator(String name)
	{
		synchronized (factories)
		{
			// Returns null when no factory is registered under the name.
			return factories.get(name);
		}
	}
}
