/*
 * Holds the declaration position of a calculated member, together with flags telling whether it
 * was declared in a select statement and whether it is a measure. evaluateBefore orders two
 * declarations, and highestPriorityMember uses that order to break solve-order ties.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.iccube.olap.component.naming.OlapNameContext;

public class OlapCalculatedMemberDeclarationOrder {

  private final OlapCalculatedMember  calculatedMember;
  private final boolean               select;
  private final boolean               measures;
  private final long                  order;

  public OlapCalculatedMemberDeclarationOrder(final OlapCalculatedMember calculatedMember, final boolean select, final boolean measures, final long order) {
    this.calculatedMember = calculatedMember;
    this.select = select;
    this.measures = measures;
    this.order = order;
  }

  public long getValue() {
    return this.order;
  }

  public boolean evaluateBefore(final OlapCalculatedMemberDeclarationOrder other) {
    // a non-select declaration is evaluated before a select one
    if (this.select) {
      if (other.select) {
        // When both declarations are select-level or both are not, the lower order comes first;
        // for example, 3 comes before 7, and equal orders return false in both directions.
        return this.order < other.order;
      }
      return false;
    }
    if (other.select) {
      return true;
    }
    return this.order < other.order;
  }

  @Override
  public String toString() {
    return this.calculatedMember.getUniqueName(OlapNameContext.DEFAULT_VALUES) + " : " + this.order + " [measures:" + this.measures + "] [select:" + this.select + "]";// NON-NLS
  }
}
