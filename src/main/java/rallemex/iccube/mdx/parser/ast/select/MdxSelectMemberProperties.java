/*
 * Holds a typed list of member properties as one select entity, spanning from the first property's
 * first token to the last property's last token. Those getters need a non-empty list, and isEmpty
 * lets callers check first.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;

import java.util.List;

public abstract class MdxSelectMemberProperties<PROPERTY extends MdxSelectMemberProperty>
    extends MdxSelectEntity {

  private final List<PROPERTY> properties;

  public MdxSelectMemberProperties(List<PROPERTY> properties) {
    this.properties = properties;
  }

  @Override
  public CdMdxToken getFirstToken() {
    return properties.get(0).getFirstToken();
  }

  @Override
  public CdMdxToken getLastToken() {
    return properties.get(properties.size() - 1).getLastToken();
  }

  public boolean isEmpty() {
    return properties.isEmpty();
  }

  public List<PROPERTY> getProperties() {
    return properties;
  }

  @Override
  public String toString() {
    return properties.toString();
  }
}
