/*
 * Declares a hierarchy level definition that has a name and a UUID, and lets callers regenerate
 * that UUID, rename the level and read an optional tooltip.
 */
package rallemex.iccube.builder.model.impl.hierarchy;

import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.def.IOlapBuilderUuidDef;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderBaseHierarchyLevelDef extends IOlapBuilderNamedDef, IOlapBuilderUuidDef
{
    void resetUUID();

    void setName(String name);

    @Nullable
    String getTooltipForLevel();
}
