/*
 * Holds a list of extra axis clauses as one select entity, spanning from the first clause's first
 * token to the last clause's last token. The list is kept by reference, and add appends to it in
 * place.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;

import java.util.List;

public class MdxSelectExtraAxisClauses extends MdxSelectEntity {

  private final List<MdxSelectExtraAxisClause> clauses;

  public MdxSelectExtraAxisClauses(List<MdxSelectExtraAxisClause> clauses) {
    this.clauses = clauses;
  }

  @Override
  public CdMdxToken getFirstToken() {
    return clauses.get(0).getFirstToken();
  }

  @Override
  public CdMdxToken getLastToken() {
    return clauses.get(clauses.size() - 1).getLastToken();
  }

  public boolean isEmpty() {
    // A null list counts as empty, but the token getters assume a list with at least one clause.
    return clauses == null || clauses.isEmpty();
  }

  public void add(List<MdxSelectExtraAxisClause> axes) {
    clauses.addAll(axes);
  }

  public List<MdxSelectExtraAxisClause> getClauses() {
    return clauses;
  }

  @Override
  public String toString() {
    return "AXIS ...";
  }
}
