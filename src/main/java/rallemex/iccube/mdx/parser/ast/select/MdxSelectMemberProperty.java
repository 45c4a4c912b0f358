/*
 * Holds one member property as a name identifier and a value expression, spanning from the name's
 * first token to the value's last token.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

public abstract class MdxSelectMemberProperty extends MdxSelectEntity {

  private final MdxIdentifierExpression name;
  private final MdxExpression value;

  public MdxSelectMemberProperty(MdxIdentifierExpression name, MdxExpression value) {
    this.name = name;
    this.value = value;
  }

  @Override
  public CdMdxToken getFirstToken() {
    return name.getFirstToken();
  }

  @Override
  public CdMdxToken getLastToken() {
    return value.getLastToken();
  }

  public MdxIdentifierExpression getName() {
    return name;
  }

  /**
   * Accepts only a single-part name and returns that part's identifier. A name with two parts, or
   * with none, raises a CdProgrammingException that quotes the name.
   */
  public String getResolvedName() {
    if (name.getPartCount() != 1) {
      throw new CdProgrammingException("Invalid member property name [" + name + "]");
    }
    return name.getParts().get(0).getIdentifier();
  }

  public MdxExpression getValue() {
    return value;
  }

  @Override
  public String toString() {
    return "[name:" + name.toString() + "]" +
           "[value:" + value.toString() + "]";
  }
}
