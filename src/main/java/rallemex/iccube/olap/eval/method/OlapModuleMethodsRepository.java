/*
 * Holds module factories in a case-insensitive map keyed by module name. Every access locks on the
 * map, so registration, lookup and reset can run from different threads.
 */
package rallemex.iccube.olap.eval.method;

import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapModuleMethodsRepository {
    private final Map<String, OlapModuleMethodCallInstrFactory> factories = new CdCaseInsensitiveHashMap<>();

    public void reset() {
        synchronized (factories) {
            factories.clear();
        }
    }

    /**
     * A later factory with the same module name replaces the earlier one.
     */
    public void registerModule(OlapModuleMethodCallInstrFactory factory) {
        synchronized (factories) {
            var module = factory.getModuleName();
            factories.put(module, factory);
            OlapLoggers.GENERAL.info("[module] registered [" + module + "]");

            // The first Java factory registered also answers under JAVA; later Java factories
            // don't replace that alias until reset clears the map.
            if (factory.isJava() && !factories.containsKey("JAVA")) {
                factories.put("JAVA", factory);
            }
        }
    }

    @Nullable
    public OlapModuleMethodCallInstrFactory lookupModule(String name) {
        synchronized (factories) {
            return factories.get(name);
        }
    }
}
