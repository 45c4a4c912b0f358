/*
 * Gives entities lenient defaults for every conversion: each is-...-Applicable check returns
 * false, and each matching conversion throws. Subclasses override only the pairs they support. The
 * variable type defaults to UNKNOWN, and the value type follows the variable type. toSet is final
 * and routes through the protected toSet_ hook. equals and hashCode are redeclared abstract, so
 * every concrete entity must define them.
 */
package rallemex.iccube.olap.entity;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.iccube.olap.eval.select.context.IOlapPrepareContext;

import org.jetbrains.annotations.Nullable;

/**
 * Generic (scalar/non-scalar) lenient OLAP simple entity class
 */
public abstract class OlapAbstractEntity
    implements OlapEntity
{
  @Override
  public OlapEntityVarType getVarType()
  {
    return OlapEntityVarType.UNKNOWN;
  }

  @Override
  public OlapEntityVarType getValType()
  {
    // A subclass that overrides only getVarType gets the same value type automatically.
    return getVarType();
  }

  @Override
  public boolean isMdxNull()
  {
    return false;
  }

  @Override
  public final OlapTupleSet<? extends OlapTuple> toSet( IOlapPrepareContext prepareContext )
  {
    // Subclasses customise set conversion by overriding toSet_, since toSet itself cannot be
    // overridden.
    OlapTupleSet toSet = toSet_( prepareContext );

    return toSet;
  }

  protected OlapTupleSet toSet_( IOlapPrepareContext context )
  {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public boolean isToSetApplicable( IOlapPrepareContext context )
  {
    return false;
  }

  @Override
  public OlapTuple toTuple( IOlapPrepareContext context )
  {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public boolean isToTupleApplicable( IOlapPrepareContext context )
  {
    return false;
  }

  @Override
  @Nullable( "possibly null when delegating the call to the (possibly empty 'coz of filtering) hierarchy default member" )
  public OlapMember toNullableMember( IOlapPrepareContext context )
  {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public boolean isToMemberApplicable( IOlapPrepareContext context )
  {
    return false;
  }

  @Override
  public OlapScalarEntity toValue( GFContext gfContext, GFTupleEvaluator tupleEvaluator )
  {
    // Unlike the other conversions, this throws a plain RuntimeException naming the concrete
    // class, for example "[OlapCubeEntity]".
    throw new RuntimeException( "internal error: inconsistent to-value [" + this.getClass().getSimpleName() + "]" );
  }

  @Override
  public boolean isToValueApplicable( GFContext gfContext, GFTupleEvaluator tupleEvaluator )
  {
    return false;
  }

  @Override
  public abstract boolean equals( Object o );

  @Override
  public abstract int hashCode();
}
