/*
 * Implements the formatter function, which creates a named value formatter from a name and a
 * pattern string and wraps it in a string entity for use with FORMAT_STRING. Formatter classes are
 * registered by reflection in a static name-to-factory map. Each created formatter is cached per
 * statement under its name, locale and pattern, so repeated calls in one statement reuse it.
 */
package rallemex.iccube.olap.eval.function.mdx.others;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.properties.OlapDurationFormatter;
import rallemex.iccube.olap.entity.properties.OlapFormatter;
import rallemex.iccube.olap.entity.properties.OlapFormatterKey;
import rallemex.iccube.olap.entity.scalar.OlapFormatterStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class OlapFormatterFunction extends OlapScalarEntityFunction {
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      switch (pos) {
        case 0:
        case 1:
          return OlapFunctionArgumentType.VALUE;
        default:
          return super.getType(pos);
      }
    }
  };

  /**
   * Maps each formatter's NAME constant to its create(Locale, String) method; filled only during
   * class initialisation.
   */
  private static final Map<String, Method> formatterFactories = new HashMap<>();
  static {
    // Registration runs once when the class loads; any failure throws from the static initialiser
    // and stops the class from loading.
    registerFormatter(OlapDurationFormatter.class);
  }

  @Override
  public String getDescription() {
    return "Create a formatter to use with the FORMAT_STRING property.";
  }

  @Override
  public String getParametersDescription() {
    return "«String Expression», «String Expression»";
  }

  @Override
  public String getMdxGroupName() {
    return "Value Formatter";
  }

  public OlapFormatterFunction() {
    super("formatter", new OlapFunctionArgs(2));
  }

  @Override
  public OlapFormatterStringEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    String formatterName = args.toString(context, 0);
    String pattern = args.toString(context, 1);
    // The locale is part of the key, so the same name and pattern under two locales give two
    // cached formatters.
    OlapFormatterKey key = new OlapFormatterKey(formatterName, args.getLocale(context), pattern);
    OlapFormatter formatter = (OlapFormatter)args.getStatementCachedObject(context, key);
    if (formatter == null) {
      try {
        Method formatterFactory = formatterFactories.get(formatterName);
        // The factory is invoked with no receiver object. An unknown name gives a null method, and
        // the NullPointerException that follows is caught below like any other failure.
        formatter = (OlapFormatter)formatterFactory.invoke(null, args.getLocale(context), pattern);
        args.addStatementCachedObject(context, key, formatter);
      } catch(RuntimeException | InvocationTargetException | IllegalAccessException ex) {
        // Creation failures become a CELL_FORMATTER_CREATION_ERROR carrying the formatter name and
        // the exception message; nothing is cached in that case.
        return args.onFunctionError(context, OlapErrorCode.CELL_FORMATTER_CREATION_ERROR, formatterName, ex.getMessage());
      }
    }
    return new OlapFormatterStringEntity(formatter);
  }

  /**
   * Needs a public NAME field and a public create(Locale, String) method whose return type is an
   * OlapFormatter. A duplicate name, a missing member or a wrong return type each raise a
   * RuntimeException.
   */
  private static void registerFormatter(Class<? extends OlapFormatter> formatterClass) {
    try {
      Field nameField = formatterClass.getField("NAME");
      String name = (String)nameField.get(null);
      if (formatterFactories.containsKey(name)) {
        throw new RuntimeException("Duplicate formatter name '" + name + "'");
      }
      Method factory = formatterClass.getMethod("create", Locale.class, String.class);
      if (!OlapFormatter.class.isAssignableFrom(factory.getReturnType())) {
        throw new RuntimeException("Unexpected init return type '" + formatterClass.getName() + "'");
      }
      formatterFactories.put(name, factory);
    } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException ex) {
      throw new RuntimeException("Formatter (" + formatterClass.getName() + ") error", ex);
    }
  }
}
