/*
 * Groups FILTERBY clauses and turns them into sub-select axes numbered one after another from a
 * starting offset. asSubSelect builds a new select statement over the given cube whose axes start
 * at 0. mergeWithSubSelect instead appends the axes to an existing sub-select, numbering them
 * after its current axes. The clause list is kept by reference and grows in place through add.
 */
package rallemex.iccube.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import java.util.ArrayList;
import java.util.List;

public class MdxSelectFilterByClauses extends MdxSelectEntity {

  private final List<MdxSelectFilterByClause> clauses;

  public MdxSelectFilterByClauses(List<MdxSelectFilterByClause> clauses) {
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
    // A null list counts as empty, but getFirstToken and getLastToken need at least one clause.
    return clauses == null || clauses.isEmpty();
  }

  public void add(List<MdxSelectFilterByClause> filterBys) {
    clauses.addAll(filterBys);
  }

  public List<MdxSelectFilterByClause> getClauses() {
    return clauses;
  }

  public MdxSelectStatementExpression asSubSelect(
      MdxIdentifierExpression cubeName) {
    String mdx = asMdx();
    CdMdxToken firstToken = getFirstToken();
    boolean nonVisual = false;

    List<MdxSelectQueryAxisClause>
        queryAxisClauses =
        asSubSelectAxisClauses(0);

    return new MdxSelectStatementExpression(mdx, firstToken, false,
                                            null, null, queryAxisClauses,
                                            null,
                                            cubeName, null, null, null, null);
  }

  public MdxSelectStatementExpression mergeWithSubSelect(
      MdxSelectStatementExpression subSelect) {
    // The offset is the existing axis count, so numbers don't collide: with two axes present,
    // three clauses become axes 2, 3 and 4.
    List<MdxSelectQueryAxisClause> queryAxisClauses =
        asSubSelectAxisClauses(subSelect.getQueryAxisClausesCount());
    subSelect.addFilterByAxes(queryAxisClauses);
    return subSelect;
  }

  private List<MdxSelectQueryAxisClause> asSubSelectAxisClauses(
      int offset) {
    List<MdxSelectQueryAxisClause> axisClauses = new ArrayList<>();

    int axisName = offset;
    for (MdxSelectFilterByClause clause : clauses) {
      axisClauses.add(clause.asSubSelectAxisClause(axisName++));
    }

    return axisClauses;
  }

  @Override
  public String toString() {
    return "FILTERBY ...";
  }
}
