/*
 * Maps the fully qualified names of the bundled function classes to the group label shown for
 * them; the class is abstract with a private constructor, so it is never instantiated.
 */
package rallemex.iccube.plugin.function;

import java.util.HashMap;
import java.util.Map;

public abstract class OlapPluginUserJavaFunctionUtils {

  /**
   * Filled once in the static block and only read afterwards; two class names share the "Excel
   * Conversion Functions" label.
   */
  private static final Map<String,String> GROUPS = new HashMap<String,String>();

  static {
    GROUPS.put("rallemex.iccube.plugin.olapfunctions.excel.OlapVBExcelConversionFunctions","Excel Conversion Functions");
    GROUPS.put("rallemex.iccube.plugin.olapfunctions.excel.OlapVBExcelDateFunctions","Excel Date Functions");
    GROUPS.put("rallemex.iccube.plugin.olapfunctions.excel.OlapVBExcelMiscFunctions","Excel Conversion Functions");
    GROUPS.put("rallemex.iccube.plugin.olapfunctions.excel.OlapVBExcelNumericalFunctions","Excel Numerical Functions");
    GROUPS.put("rallemex.iccube.plugin.olapfunctions.excel.OlapVBExcelTextFunctions","Excel Text Functions");
    GROUPS.put("rallemex.iccube.plugin.olapfunctions.others.OlapIcCubeFunctions","Java Functions");
  }

  private OlapPluginUserJavaFunctionUtils() {

  }

  /**
   * Only the six names put in the static block resolve; any other name, null included, throws a
   * RuntimeException that names it.
   */
  public static String getGroupLink(String name) {
    String group = GROUPS.get(name);
    if (group == null) {
      throw new RuntimeException("internal error: missing group [" + name +"]");
    }
    return group;
  }

}
