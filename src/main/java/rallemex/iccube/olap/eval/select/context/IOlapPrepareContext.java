/*
 * Contract for the context used while preparing MDX instructions. It reports what the expression
 * is being prepared for (authorization, sub-select or cell-property expressions). It resolves
 * identifiers, functions, intrinsic properties and current members, and exposes the permission and
 * dimension filters. It also keeps a stack of as-named sets that can be marked and rolled back,
 * and a map from instructions to prepared references that can be cleared. Callers that need
 * constrained preparation query isConstrained and use onConstrainedViolation to react.
 */
package rallemex.iccube.olap.eval.select.context;

import rallemex.iccube.common.IOlapCancellingContext;
import rallemex.iccube.configuration.component.properties.OlapProperties;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.properties.member.OlapIntrinsicMemberProperty;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyEvalContext;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.iccube.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.iccube.olap.eval.execinstr.OlapAsNamedSetPreparedInstr;
import rallemex.iccube.olap.eval.execinstr.OlapPreparedInstrRef;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.iccube.olap.eval.function.OlapFunction;
import rallemex.iccube.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrExecListener;

import org.jetbrains.annotations.Nullable;

public interface IOlapPrepareContext extends IOlapEvaluationExceptionContext, IOlapCancellingContext {

  String getUsage();

  boolean isForAuthExpression();

  boolean isForSubSelectExpression();

  boolean isForCellPropertyExpression();

  int getInternalTupleListCount();

  int getInternalTupleListCountCJ();

  OlapInstrExecListener getInstrExecListener();

  IOlapDimensionsPermission getDimensionsPermissions();

  /**
   * Both filters are nullable; a null result means no member or tuple filtering applies at this
   * point.
   */
  @Nullable OlapMemberFilter getMemberFilter();

  @Nullable OlapTupleFilter getMemberTupleFilter();

  /**
   * Returns null when no current member is known for the given hierarchy.
   */
  @Nullable OlapMember getNullableCurrentMember(OlapHierarchy hierarchy);

  OlapTupleDimensionalityCache getTupleDimensionalityCache();

  OlapProperties getRequestProperties();

  void assertEntityUsage(OlapEntityIdentifier identifier, OlapNonScalarEntity entity);

  String getUnderlyingCubeName(OlapNameContext nameContext);

  @Nullable OlapEntity lookupCurrent(String member);

  /**
   * markAsNamedSet, pushAsNameSet and resetAsNamedSetToMark are meant to be used in that order:
   * take a mark, push sets while preparing a scope, then reset to the mark so those sets stop
   * being visible.
   */
  @Nullable Object markAsNamedSet();

  void pushAsNameSet(OlapAsNamedSetPreparedInstr instr);

  void resetAsNamedSetToMark(@Nullable Object mark);

  /**
   * Resolves a name against the as-named sets pushed so far.
   */
  OlapNonScalarEntity lookupAsNamedSet(String name);

  OlapNonScalarEntity lookupEntityByMdxIdentifier(OlapNameContext nameContext, int lvl, OlapEntityIdentifier id);

  boolean isDimensionOrHierarchyPrefix(OlapEntityIdentifier id);

  @Nullable OlapIntrinsicMemberProperty getIntrinsicProperty(String name);

  OlapMemberPropertyEvalContext getMemberPropertyEvalContext();

  @Nullable OlapDeclaredFunction lookupDeclaredFunction(String value);

  @Nullable OlapFunction lookupRegularFunction(String value);

  boolean isAcceptingFunctionCall(OlapFunction function);

  boolean isConstrained();

  <T> T onConstrainedViolation();

  /**
   * getReference and setReference map an instruction to its prepared reference; clearReferences
   * drops all of these mappings.
   */
  void clearReferences();

  OlapPreparedInstrRef getReference(OlapInstr instr);

  OlapPreparedInstrRef setReference(OlapInstr instr);
}
