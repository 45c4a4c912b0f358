/*
 * Groups the functions of one WITH clause, spanning from the first function's first token to the
 * last function's last token, so the list must hold at least one function when these getters are
 * called.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;

import java.util.List;

public class MdxSelectFunctions extends MdxSelectWithClause {

  private final List<MdxSelectFunction> functions;

  public MdxSelectFunctions(
      List<MdxSelectFunction> functions) {
    this.functions = functions;
  }

  public List<MdxSelectFunction> getFunctions() {
    return functions;
  }

  @Override
  public CdMdxToken getFirstToken() {
    return functions.get(0).getFirstToken();
  }

  @Override
  public CdMdxToken getLastToken() {
    return functions.get(functions.size() - 1).getLastToken();
  }

  @Override
  public String toString() {
    return "...";
  }
}
