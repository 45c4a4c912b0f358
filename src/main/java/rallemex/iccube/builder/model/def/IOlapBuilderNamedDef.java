/*
 * Base contract for named builder definitions, with form group keys and a copy-name helper.
 */
package rallemex.iccube.builder.model.def;

import rallemex.common.utils.CdName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderNamedDef extends CdName {

  String GROUP_ADVANCED = "group.dataSourceAdvanced";
  String GROUP_FORM     = "group.formBase";

  String getName();

  @Nullable
  default String getDescription() {
    return null;
  }

  @NotNull
  static String copyName(String newName) {
    return "Copy of " + newName;
  }
}
