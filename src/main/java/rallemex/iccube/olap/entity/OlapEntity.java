/*
 * Declares the common contract for MDX formula entities, scalar or not. It covers variable and
 * value types, Java native value conversion, the MDX null test, string forms, and conversions to
 * set, tuple, member and value. Each conversion is paired with an is-...-Applicable predicate. The
 * member conversion may return null when a filtered hierarchy's default member is empty.
 * getSetFastEstimatedSize defaults to null, meaning no cheap size estimate.
 */
package rallemex.iccube.olap.entity;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

public interface OlapEntity
{
  OlapEntityVarType getVarType();

  OlapEntityVarType getValType();

  Class getUnderlyingJavaNativeValueType();

  boolean isConvertibleToJavaNativeValueType( Class class_ );

  @Nullable
  Object asJavaNativeValue( Class<?> clazz );

  boolean isMdxNull();

  @Nullable
  default Long getSetFastEstimatedSize()
  {
    return null;
  }

  OlapTupleSet<? extends OlapTuple> toSet( IOlapPrepareContext context );

  boolean isToSetApplicable( IOlapPrepareContext context );

  OlapTuple toTuple( IOlapPrepareContext context );

  boolean isToTupleApplicable( IOlapPrepareContext context );

  @Nullable( "possibly null when delegating the call to the (possibly empty 'coz of filtering) hierarchy default member" )
  OlapMember toNullableMember( IOlapPrepareContext context );

  boolean isToMemberApplicable( IOlapPrepareContext context );

  OlapScalarEntity toValue( GFContext gfContext, GFTupleEvaluator tupleEvaluator );

  boolean isToValueApplicable( GFContext gfContext, GFTupleEvaluator tupleEvaluator );

  String getFriendlyTypeName();

  OlapEntity asConstant();

  String toStringForDebugger();

  String toStringForDebuggerAsValue();

  /**
   * Prints the entity as interpreted in a String context
   */
  String asString();
}
