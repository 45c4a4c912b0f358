/*
 * Abstract base for builder actions: subclasses supply a name and a caption, while the description
 * and style name default to null.
 */
package rallemex.iccube.builder.model.impl;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderAction {

  public abstract String getName();

  public abstract String getCaption();

  @Nullable
  public String getDescription() {
    return null;
  }

  @Nullable
  public String getStyleName() {
    return null;
  }
}
