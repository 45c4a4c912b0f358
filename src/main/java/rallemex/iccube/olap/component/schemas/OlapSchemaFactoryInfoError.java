/*
 * Checked exception that wraps an optional cause; a non-null cause supplies the message through
 * its toString, otherwise the message is null.
 */
package rallemex.iccube.olap.component.schemas;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaFactoryInfoError extends Exception {
    private static final long serialVersionUID = -2865963474944462106L;

    public OlapSchemaFactoryInfoError(@Nullable Exception cause) {
        super(cause);
    }
}
