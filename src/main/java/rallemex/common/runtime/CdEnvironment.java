package rallemex.common.runtime;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a copy of the process environment taken at class load. putEnv changes only this copy and
 * never the real environment.
 */
public abstract class CdEnvironment {
    private final static Map<String, String> env = new HashMap<>();

    static {
        reset();
    }

    /**
     * Reset
     */
    public static synchronized void reset() {
	env.clear();
	// Reloads from System.getenv, so values set through putEnv are lost.
	env.putAll(System.getenv());
    }

    /**
     * Get env.
     *
     * @param name name
     * @return env
     */
    @Nullable
    public static synchronized String getEnv(String name) {
	return env.get(name);
    }

    /**
     * Put env.
     *
     * @param name name
     * @param value value
     */
    public static synchronized void putEnv(String name, String value) {
	env.put(name, value);
    }
}
