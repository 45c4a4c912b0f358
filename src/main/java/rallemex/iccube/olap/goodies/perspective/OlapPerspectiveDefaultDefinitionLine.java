/*
 * Definition line carrying the member that the perspective should use as a default, along with the
 * token where the line starts.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.olap.entity.member.OlapMember;

import org.jetbrains.annotations.Nullable;

public class OlapPerspectiveDefaultDefinitionLine extends OlapPerspectiveDefinitionLine {

  private final OlapMember defaultMember;

  public OlapPerspectiveDefaultDefinitionLine(@Nullable CdMdxToken firstToken, OlapMember defaultMember) {
    super(firstToken);
    this.defaultMember = defaultMember;
  }

  public OlapMember getDefaultMember() {
    return defaultMember;
  }
}
