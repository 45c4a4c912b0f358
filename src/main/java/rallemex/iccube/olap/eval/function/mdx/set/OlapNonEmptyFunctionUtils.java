/*
 * A static-only holder that cannot be instantiated. Its one helper ignores all of its arguments
 * and always returns null, which the @Nullable annotation declares as an allowed result.
 */
package rallemex.iccube.olap.eval.function.mdx.set;

import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapFunctionCallInstr;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public abstract class OlapNonEmptyFunctionUtils {

  private OlapNonEmptyFunctionUtils() {

  }

  @Nullable
  public static OlapPreparedInstr prepareForSimpleUseCases(//
      IOlapPrepareContext context,//
      OlapFunctionCallInstr callInstr,//
      OlapInstr[] args,//
      OlapPreparedInstr[] pArgs) {
    return null;
  }

}
