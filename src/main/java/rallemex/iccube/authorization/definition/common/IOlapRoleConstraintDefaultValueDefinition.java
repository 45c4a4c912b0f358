/*
 * Contract for setting a definition's constrained default values from an optional parent object.
 */
package rallemex.iccube.authorization.definition.common;

import org.jetbrains.annotations.Nullable;

public interface IOlapRoleConstraintDefaultValueDefinition {
  void setupConstrainedDefaultValues(@Nullable Object parent);
}
