/*
 * Common base of perspective definition lines, keeping the optional first token used to place
 * error messages.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;

import org.jetbrains.annotations.Nullable;

public abstract class OlapPerspectiveDefinitionLine {

  @Nullable
  private final CdMdxToken firstToken;

  public OlapPerspectiveDefinitionLine(@Nullable CdMdxToken firstToken) {
    this.firstToken = firstToken;
  }

  @Nullable
  public CdMdxToken getFirstToken() {
    return firstToken;
  }

}
