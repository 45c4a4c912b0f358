/*
 * Implements the MDX Properties function, which reads a named property of a member. Argument 0 is
 * the member, argument 1 is the property name, and an optional argument 2 must be the TYPED
 * option, whose presence requests a typed value. The lookup is delegated to the evaluation
 * context. A missing property is handled according to isNullable: here it raises
 * PROPERTY_NOT_FOUND, while a subclass returning true gets a nullable result instead. The
 * protected constructor lets such subclasses reuse this evaluation under their own name and
 * argument definition.
 */
package rallemex.iccube.olap.eval.function.mdx.string;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.option.OlapOption;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

/**
 * Evaluates a property value of a member.
 * <p>
 * Signatures (1):
 * <li>{@code <Properties>(member, String [, TYPED])}
 */
public class OlapPropertiesFunction extends OlapScalarEntityFunction {
  /**
   * Function {@code Properties} name
   */
  public static final String NAME = "Properties";

  /**
   * Function {@code Properties} signature arguments
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 3) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // The property name position is declared as a VALUE; the member and option positions keep
      // the base types.
      switch (pos) {
        case 1:
          return OlapFunctionArgumentType.VALUE;

        default:
          return super.getType(pos);
      }
    }
  };

  public OlapPropertiesFunction() {
    this(NAME, ARGS);
  }

  /**
   * Allows subclasses to register under another function name and argument definition while
   * inheriting evalForCluster and evalProperty.
   */
  protected OlapPropertiesFunction(String name, OlapFunctionArgs args) {
    super(name, args);
  }

  @Override
  public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapEntity e0 = args.getNonMissingArgEntity(context, 0, "member");

    // A null member short-circuits before the property name and option are even converted.
    if (e0.isMdxNull()) {
      return asEmpty();
    }

    OlapMember m = args.toMember(context, 0);
    String pname = args.toString(context, 1);
    // Stays false with two arguments. With three arguments it becomes true once the option passes
    // validation.
    boolean typed = false;

    // The third argument's value is never used beyond validation; its presence alone switches on
    // typed evaluation.
    if (!args.isMissingArg(2)) {
      //--- Validate the option value
      args.toOption(context, 2, OlapOption.TYPED);

      typed = true;
    }

    return evalProperty(context, m, pname, typed);
  }

  /**
   * The hook consulted by evalProperty; overriding it to return true turns a missing property into
   * a nullable result instead of an error.
   */
  protected boolean isNullable() {
    return false;
  }

  private OlapScalarEntity evalProperty(GFContext context, OlapMember m, String pname, boolean typed) {
    OlapScalarEntity e = context.evalPropertyValue(m, pname, typed);
    boolean nullable = isNullable();

    // For example, asking for an unknown property "Color" raises PROPERTY_NOT_FOUND with "Color"
    // and the unique name of the member's level.
    if ((e == null) && !nullable) {
      OlapLevel l = m.getLevel();

      return onFunctionError(context, OlapErrorCode.PROPERTY_NOT_FOUND, pname, l.getUniqueName(context.getNameContext()));
    }

    // On the nullable path the result, even a null lookup, is passed through asNullable; otherwise
    // the found value is returned as is.
    return (nullable ? asNullable(e) : e);
  }
}
