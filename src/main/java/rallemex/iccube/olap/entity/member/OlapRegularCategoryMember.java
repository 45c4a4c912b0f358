/*
 * Concrete category member that passes every constructor argument unchanged to OlapCategoryMember
 * and only adds its own cached shallow size.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapMdxStatementExecutionContext;

public class OlapRegularCategoryMember extends OlapCategoryMember {
  private static long SHALLOW_SIZE_OF = - 1;

  public OlapRegularCategoryMember(OlapMdxStatementExecutionContext ctx, OlapInstr instr, OlapHierarchyScope scope, OlapEntityIdentifier id, boolean dynamic, OlapInstr formula,
      OlapCategoryMemberProperties properties, OlapMember parent, String name) {
    super(ctx, instr, scope, id, dynamic, formula, properties, parent, name);
  }

  @Override
  protected long shallowSizeOf() {
    // The static field starts at -1; the first call measures this instance and stores the size for
    // every later call.
    return SHALLOW_SIZE_OF != - 1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
  }

}
