/*
 * Turns a Key(...) drillthrough return into one result-column processor, which may be limited to a
 * single part of the key. The constructor keeps the optional second argument. setup evaluates that
 * argument to an int. createProcessors then picks the single-key processor when the int is present
 * and the multi-key processor when it is not, so setup must run before createProcessors for a part
 * number to take effect.
 */
package rallemex.iccube.olap.goodies.drillthrough.returns;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.drillthrough.MdxDrillthroughFunctionReturnExpression;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.select.context.OlapEvaluationContext;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughMultiKeyReturnProcessor;
import rallemex.iccube.olap.goodies.drillthrough.processor.OlapDrillthroughSingleKeyReturnProcessor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapDrillthroughKeyFunctionReturn extends OlapDrillthroughFunctionReturn {
  public static final String NAME = "Key";

  /**
   * Second call argument, or null when the call has only one. It is evaluated in setup, not in the
   * constructor.
   */
  @Nullable private OlapInstr keyPartInstr;
  /**
   * Evaluated key part. It stays null until setup runs with a second argument.
   */
  @Nullable private Integer keyPart;

  public OlapDrillthroughKeyFunctionReturn(
      MdxDrillthroughFunctionReturnExpression returnExpression, List<OlapInstr> arguments) {
    super(returnExpression, arguments);
    keyPartInstr = arguments.size() > 1 ? arguments.get(1) : null;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  protected void assertArgumentCount(OlapEvaluationContext context) {
    // Exactly one or two arguments are accepted. Any other count, zero included, fails with the
    // actual count and the range 1..2.
    if (arguments.size() == 1 || arguments.size() == 2) return;
    throw new OlapEvaluationException(
        getLocationRange(),
        OlapErrorCode.DRILLTHROUGH_UNEXPECTED_FUNCTION_ARGUMENT_COUNT,
        arguments.size(),
        "[1..2]");
  }

  @Override
  protected void setup(OlapEvaluationContext context, OlapDimension dimension) {
    if (keyPartInstr != null) {
      keyPart = setupKeyValue(context, keyPartInstr);
    } else {
      // Reset here so that a value from an earlier setup never carries over into a call without a
      // key part.
      keyPart = null;
    }
  }

  private int setupKeyValue(OlapEvaluationContext context, OlapInstr keyPartInstr) {
    OlapEntity keyPart = keyPartInstr.execute(context);
    // The value must be a numeric entity whose isDecimal() holds. Any other entity fails with its
    // type name, and the error points at the argument rather than the whole call.
    if (!(keyPart instanceof OlapNumericEntity) || !((OlapNumericEntity) keyPart).isDecimal()) {
      throw new OlapEvaluationException(
          keyPartInstr.getLocationRange(),
          OlapErrorCode.DRILLTHROUGH_KEY_PART_TYPE_MISMATCH,
          keyPart.getFriendlyTypeName());
    }
    // No range check is done here, so the number becomes the part index as given; an argument
    // evaluating to 2 gives keyPart 2.
    return ((OlapNumericEntity) keyPart).intValue();
  }

  @Override
  public List<OlapDrillthroughReturnProcessor> createProcessors(OlapNameContext nameContext) {
    // Both flags are true: the column was specified in the request and comes from the Key
    // function.
    return createProcessors(nameContext, true, true, dimension, keyPart);
  }

  private List<OlapDrillthroughReturnProcessor> createProcessors(
      OlapNameContext nameContext,
      boolean specifiedInRequest,
      boolean forKeyFunction,
      OlapDimension dimension,
      @Nullable Integer keyPart) {
    List<OlapDrillthroughReturnProcessor> processors = new ArrayList<>();
    // A call whose second argument gives 2 yields one single-key processor for part 2. A
    // one-argument call yields one multi-key processor.
    if (keyPart != null) {
      processors.add(
          new OlapDrillthroughSingleKeyReturnProcessor(
              nameContext,
              specifiedInRequest,
              getUserDefinedColumnName(),
              forKeyFunction,
              dimension,
              keyPart));
    } else {
      processors.add(
          new OlapDrillthroughMultiKeyReturnProcessor(
              nameContext, specifiedInRequest, getUserDefinedColumnName(), forKeyFunction, dimension));
    }
    return processors;
  }
}
