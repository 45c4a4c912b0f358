/*
 * Contract for definitions that expose an optional name identifying them.
 */
package rallemex.iccube.authorization.definition.common;

import org.jetbrains.annotations.Nullable;

public interface IOlapRoleNamedDefinition {
  @Nullable String getName();
}
