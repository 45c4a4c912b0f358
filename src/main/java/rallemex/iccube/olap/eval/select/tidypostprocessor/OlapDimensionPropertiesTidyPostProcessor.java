/*
 * Implements the DimensionProperties tidy post-processor. create parses each argument at compile
 * time into an OlapDimensionPropertiesTidyPostProcessorArg that holds the property identifier, an
 * optional axis and a position. When the returned instruction runs on an OlapResMdxTidyTable, it
 * resolves each identifier's scope to a hierarchy and checks that the property exists as a
 * user-defined member property. It then hands the resolved list to the table's
 * postProcessForDimensionProperties. A malformed argument, an unknown hierarchy or an unknown
 * property raises an OlapEvaluationException carrying a one-based number.
 */
package rallemex.iccube.olap.eval.select.tidypostprocessor;

import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.ast.expression.MdxExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionArgExpression;
import rallemex.iccube.mdx.parser.ast.expression.function.MdxFunctionCallExpression;
import rallemex.iccube.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.iccube.mdx.parser.ast.expression.literal.MdxNoFunctionArgExpression;
import rallemex.iccube.olap.compiler.OlapCompilationContext;
import rallemex.iccube.olap.compiler.ast.id.MdxIdentifierExpressionCompiler;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifierNamePart;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyManager;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyTable;
import rallemex.iccube.olap.entity.result.tidy.OlapResTidyTable;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.OlapAxisInstr;
import rallemex.iccube.olap.eval.select.context.OlapAxisEvaluationContext;
import rallemex.iccube.olap.eval.select.context.OlapMdxEntityLookupKinds;
import rallemex.iccube.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.iccube.olap.eval.select.context.OlapTopLevelAxisEvaluationContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 *
 * Dimension properties tidy (mdx result) post-processor implementation
 *
 */
public class OlapDimensionPropertiesTidyPostProcessor extends OlapTidyPostProcessor {

  @Override
  public String getName() {
    return "DimensionProperties";
  }

  @Override
  public boolean canHandleCellOnError() {
    return true;
  }

  @Override
  public boolean canHandleTruncatedResult() {
    return true;
  }

  @Override
  public boolean canHandlePaging() {
    return true;
  }

  @Override
  public OlapTidyPostProcessorInstr create(
      OlapCompilationContext context, OlapInstrLocationRange range, int step, boolean addToResult, List<MdxFunctionArgExpression> args
  ) {
    // With no arguments the instruction returns any table unchanged and skips resolution entirely.
    if (args.isEmpty()) {
      return new OlapTidyPostProcessorInstr(this, range, step, addToResult) {
        @Override
        protected OlapResTidyTable doPostProcess(OlapSelectStatementExecutionContext sContext, OlapResTidyTable table) {
          return table;
        }
      };
    }
    // Arguments are parsed once here; resolution against the cube waits until doPostProcess, where
    // the table's context is available.
    List<OlapDimensionPropertiesTidyPostProcessorArg> properties = new ArrayList<OlapDimensionPropertiesTidyPostProcessorArg>();
    for (int aa = 0; aa < args.size(); aa++) {
      MdxExpression expr = args.get(aa).getArg();
      // aa is the argument's position; it drives both the error numbering and the default
      // position.
      OlapDimensionPropertiesTidyPostProcessorArg arg = createArg(range, aa, expr);
      // Empty argument slots yield null and are dropped, so properties can be shorter than args.
      if (arg != null) {
        properties.add(arg);
      }
    }
    return new OlapTidyPostProcessorInstr(this, range, step, addToResult) {
      @Override
      public OlapResTidyTable doPostProcess(OlapSelectStatementExecutionContext sContext, OlapResTidyTable table) {
        // Tables that are not MDX tidy tables pass through untouched.
        if (table instanceof OlapResMdxTidyTable mdxTable) {
          // Resolution runs on every execution, so an unknown hierarchy or property fails only
          // when the instruction runs, not when it is compiled.
          List<OlapDimensionPropertiesTidyPostProcessorArg> propertiesR = resolveProperties(mdxTable, range, properties);
          table = mdxTable.postProcessForDimensionProperties(propertiesR);
        }
        return table;
      }
    };
  }

  @Nullable
  private static OlapDimensionPropertiesTidyPostProcessorArg createArg(OlapInstrLocationRange range, int index, MdxExpression arg) {
    if (arg instanceof MdxIdentifierExpression id) {
      OlapEntityIdentifier prop = extractProperty(range, index, id);
      // A bare identifier has no axis and gets position -(index + 1), for example -1 for the first
      // argument and -3 for the third.
      return new OlapDimensionPropertiesTidyPostProcessorArg(prop, null, -index - 1);
    } else if (arg instanceof MdxFunctionCallExpression fun && "_".equals(fun.getName())) {
      List<MdxFunctionArgExpression> exprs = fun.getArgs();
      OlapEntityIdentifier prop = extractProperty(range, index, exprs);
      Integer axis = extractAxis(range, index, exprs);
      // For _([Geo].[Population], 1, 4) this gives axis 1 and position 4; omitted trailing values
      // fall back to a null axis and the negative default.
      int pos = extractPos(range, index, exprs, -index - 1);
      return new OlapDimensionPropertiesTidyPostProcessorArg(prop, axis, pos);
    } else if (arg instanceof MdxNoFunctionArgExpression) {
      return null;
    } else {
      // Error numbers are one-based, so a bad first argument reports 1.
      throw new OlapEvaluationException(range, OlapErrorCode.TPP_DIMENSION_PROPERTIES_ARG_MISMATCH, index + 1);
    }
  }

  /**
   * Returns the compiled identifier after rejecting identifiers that report themselves as keys and
   * requiring at least two parts, a scope and the property name.
   */
  private static OlapEntityIdentifier extractProperty(
      OlapInstrLocationRange range, int index, MdxIdentifierExpression id
  ) {
    OlapEntityIdentifier oid = MdxIdentifierExpressionCompiler.createOlapIdentifier(id);
    if (oid.isKey()) {
      throw new OlapEvaluationException(range, OlapErrorCode.TPP_DIMENSION_PROPERTIES_ARG_MISMATCH, index + 1);
    }
    // For example [Geo].[Population] passes with two parts, while [Population] alone fails.
    if (oid.getPartCount() < 2) {
      throw new OlapEvaluationException(range, OlapErrorCode.TPP_DIMENSION_PROPERTIES_ARG_MISMATCH, index + 1);
    }
    return oid;
  }

  private static OlapEntityIdentifier extractProperty(
      OlapInstrLocationRange range, int index, List<MdxFunctionArgExpression> exprs
  ) {
    // _() with no arguments has no property to read.
    if (exprs.isEmpty()) {
      throw new OlapEvaluationException(range, OlapErrorCode.TPP_DIMENSION_PROPERTIES_ARG_MISMATCH, index + 1);
    }
    // Only the first argument of _ can name the property, and it has to be an identifier.
    MdxExpression expr = exprs.getFirst().getArg();
    if (expr instanceof MdxIdentifierExpression id) {
      return extractProperty(range, index, id);
    } else {
      throw new OlapEvaluationException(range, OlapErrorCode.TPP_DIMENSION_PROPERTIES_ARG_MISMATCH, index + 1);
    }
  }

  @Nullable
  private static Integer extractAxis(OlapInstrLocationRange range, int index, List<MdxFunctionArgExpression> exprs) {
    // The axis is the second argument of _; when it is missing or an empty slot, the axis stays
    // null.
    if (exprs.size() <= 1) {
      return null;
    }
    MdxExpression expr = exprs.get(1).getArg();
    if (expr instanceof MdxNoFunctionArgExpression) {
      return null;
    }
    if (expr instanceof MdxLongLiteralExpression val) {
      // The long literal is narrowed to int by a cast, which keeps only its low 32 bits.
      return (int) val.value();
    } else {
      throw new OlapEvaluationException(range, OlapErrorCode.TPP_DIMENSION_PROPERTIES_ARG_MISMATCH, index + 1);
    }
  }

  private static int extractPos(
      OlapInstrLocationRange range, int index, List<MdxFunctionArgExpression> exprs, int defaultValue
  ) {
    // The position is the third argument; when it is missing or empty, defaultValue is used.
    if (exprs.size() <= 2) {
      return defaultValue;
    }
    MdxExpression expr = exprs.get(2).getArg();
    if (expr instanceof MdxNoFunctionArgExpression) {
      return defaultValue;
    }
    if (expr instanceof MdxLongLiteralExpression val) {
      return (int) val.value();
    } else {
      throw new OlapEvaluationException(range, OlapErrorCode.TPP_DIMENSION_PROPERTIES_ARG_MISMATCH, index + 1);
    }
  }

  /**
   * Returns new argument objects, in input order, each carrying the hierarchy found for its
   * property's scope. Throws on the first property that cannot be resolved.
   */
  private static List<OlapDimensionPropertiesTidyPostProcessorArg> resolveProperties(
      OlapResMdxTidyTable table, OlapInstrLocationRange range, List<OlapDimensionPropertiesTidyPostProcessorArg> properties
  ) {
    List<OlapDimensionPropertiesTidyPostProcessorArg> resolvedProperties = new ArrayList<OlapDimensionPropertiesTidyPostProcessorArg>();
    for (int pp = 0; pp < properties.size(); pp++) {
      OlapDimensionPropertiesTidyPostProcessorArg property = properties.get(pp);
      // The last part is cast to a name part and taken as the property name, and the remaining
      // prefix is the scope looked up below. For example [Geo].[City].[Population] gives the name
      // Population and the scope [Geo].[City].
      String propertyName = ((OlapEntityIdentifierNamePart) property.id.getLastPart()).getName();
      OlapEntityIdentifier propertyScope = property.id.prefix();
      OlapAxisInstr axisInstr = null;
      // A top-level axis context is built on the table's own context with no axis instruction, and
      // it serves here only for entity lookup, naming and permissions.
      OlapAxisEvaluationContext axisEvalContext = new OlapTopLevelAxisEvaluationContext(table.getContext(), axisInstr);
      OlapNonScalarEntity entity = axisEvalContext.lookupEntityByMdxIdentifier(
          axisEvalContext.getNameContext(), OlapMdxEntityLookupKinds.CUBE_ENTITY, propertyScope
      );
      OlapDimensionPropertiesTidyPostProcessorArg resolvedProperty;
      // A hierarchy scope is used as is and a level scope is replaced by its hierarchy; any other
      // entity, or no entity, is an error.
      if (entity instanceof OlapHierarchy hierarchy) {
        resolvedProperties.add(
            resolvedProperty = new OlapDimensionPropertiesTidyPostProcessorArg(
                property.id, hierarchy, property.axis, property.pos
            )
        );
      } else if (entity instanceof OlapLevel level) {
        resolvedProperties.add(
            resolvedProperty = new OlapDimensionPropertiesTidyPostProcessorArg(
                property.id, level.getHierarchy(), property.axis, property.pos
            )
        );
      } else {
        throw new OlapEvaluationException(
            range, OlapErrorCode.TPP_DIMENSION_PROPERTIES_HIERARCHY_UNKNOWN, pp + 1, property.id.asString()
        );
      }
      OlapMemberPropertyManager propertyManager = axisEvalContext.getMemberPropertyManager();
      // The property must exist as a user-defined member property of that hierarchy under the
      // context's hierarchy permissions; the list found serves only as this check.
      IOlapHierarchyPermission permissions = axisEvalContext.getHierarchyPermissions(resolvedProperty.hierarchy);
      List<OlapUserDefinedMemberProperty> props = propertyManager.getUserDefinedProperties(permissions, resolvedProperty.hierarchy, propertyName);
      if (props == null || props.isEmpty()) {
        throw new OlapEvaluationException(
            range, OlapErrorCode.TPP_DIMENSION_PROPERTIES_PROPERTY_UNKNOWN, pp + 1, property.id.asString()
        );
      }
    }
    return resolvedProperties;
  }
}
