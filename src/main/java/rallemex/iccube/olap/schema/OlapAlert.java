/*
 * Immutable holder for an alert: its name, the statement text used to create it, and an optional
 * cube name, all fixed at construction.
 */
package rallemex.iccube.olap.schema;

import org.jetbrains.annotations.Nullable;

public class OlapAlert {

    private final String name;
    private final String createStatement;
    /**
     * Nullable, so callers of getCubeName must check for null before use.
     */
    @Nullable private final String cubeName;

    public OlapAlert( String name, String createStatement, @Nullable String cubeName ) {
        this.name = name;
        this.createStatement = createStatement;
        this.cubeName = cubeName;
    }

    public String getName() {
        return name;
    }

    public String createStatement() {
        return createStatement;
    }

    @Nullable
    public String getCubeName() {
        return cubeName;
    }
}
