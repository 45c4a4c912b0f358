/*
 * Wraps an existing GF context so that one function runs in a restricted mode. The superclass is
 * built on the constrained execution context created for that function, and nearly every query for
 * user, cube metadata, axes, current members or call frames throws an evaluation error naming the
 * function. A few hooks return fixed answers instead: declared arguments read as the null entity,
 * named-set pushes are ignored and mark yields null. Asking for a further constrained context
 * throws, so these contexts do not nest.
 */
package rallemex.iccube.olap.eval.execinstr.gf.context;

import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.OlapNullEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapFunctionEvaluationException;
import rallemex.iccube.olap.eval.execinstr.OlapAsNamedSetPreparedInstr;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.set.OlapVisualTotalsCluster;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GFConstrainedEvalContext extends GFContext {
  
  private final GFContext decorated;
  private final OlapFunction function;

  public GFConstrainedEvalContext(GFContext decorated, OlapFunction function) {
    // The superclass state is the constrained execution context derived for this function from the
    // wrapped context's evaluation context, not that evaluation context itself.
    super(decorated.getEvalContext().createConstrainedExecutionContext(function));
    this.decorated = decorated;
    this.function = function;
  }

  @Override
  public boolean isConstrained() {
    return true;
  }

  @Override
  public <T> T onConstrainedViolation() {
    // The generic return type lets each overridden getter return this call whatever its declared
    // type; it never returns normally. The error is raised against the wrapped context and the
    // function's name.
    throw new OlapFunctionEvaluationException(decorated, function.getName(), OlapErrorCode.CONSTRAINED_VIOLATED);
  }

  @Override
  public GFConstrainedEvalContext createConstrainedContext(OlapFunction function) {
    // An already constrained context refuses to be constrained again, so reaching here means
    // contexts were created in an order this class does not support.
    throw new RuntimeException("internal error: inconsistent CONSTRAINED context usage for function (" + function.getName() + ")");
  }

  @Override
  public String getUserName() {
    return onConstrainedViolation();
  }

  @Override
  public OlapEntityIdentifier compileIdentifier(String name) throws CdMdxScannerException, MdxParserException {
    return onConstrainedViolation();
  }

  @Override
  public OlapMemberPropertyEvalContext getMemberPropertyEvalContext() {
    return onConstrainedViolation();
  }

  @Override
  public int getHierarchyCount() {
    return onConstrainedViolation();
  }

  @Override
  @Nullable
  public OlapHierarchy getDefaultTimeHierarchy() {
    return onConstrainedViolation();
  }

  @Override
  public List<OlapDimension> getAllDimensions() {
    return onConstrainedViolation();
  }

  @Override
  public OlapNonScalarEntity lookupHierarchy(int position) {
    return onConstrainedViolation();
  }

  @Override
  @Nullable
  public OlapEntity lookupDeclaredFunctionArgument(int index) {
    // Unlike the other lookups this does not throw: any index, in range or not, reads as the null
    // entity.
    return OlapNullEntity.INSTANCE;
  }

  @Override
  public List<OlapMember> getAllCalculatedMembers() {
    return onConstrainedViolation();
  }

  @Override
  @Nullable
  public OlapNonScalarEntity getNullableCurrentMember(OlapHierarchy hierarchy, int idx) {
    return onConstrainedViolation();
  }

  @Override
  @Nullable
  public OlapNonScalarEntity getNullableContextMember(OlapHierarchy hierarchy, int idx) {
    return onConstrainedViolation();
  }

  @Override
  @Nullable
  public OlapNonScalarEntity getContextMembers(OlapHierarchy hierarchy) {
    return onConstrainedViolation();
  }

  @Override
  public OlapTupleSet<OlapTuple> getAxis(int number) {
    return onConstrainedViolation();
  }

  @Override
  public void addVisualTotalsCluster(OlapVisualTotalsCluster cluster) {
    // Called only for its exception; no cluster is ever recorded.
    onConstrainedViolation();
  }

  @Override
  public void pushAsNameSet(OlapAsNamedSetPreparedInstr instr) {}

  @Override
  public Object pushFunctionCallFrame(String function, @Nullable OlapEntity[] args) {
    return onConstrainedViolation();
  }

  @Override
  public void popFunctionCallFrame(Object ref) {
    // The push above always throws, so no frame exists to pop and this throws as well.
    onConstrainedViolation();
  }

  @Override
  @Nullable
  public Mark mark() {
    // No mark is offered here; callers get null, as the annotation allows, instead of an error.
    return null;
  }
}
