/*
 * Provides a factless internal cube for evaluating STATIC SET formulas against a schema. It keeps
 * its own calculated-member manager, built from this cube's name and the schema-wide manager, and
 * it reports itself as its own underlying cube. Fact-related accessors either throw or return
 * null, so callers must not reach facts, fact managers, or regular or non-empty cubes through it.
 * Only calculated members are served.
 */
package rallemex.iccube.olap.cube;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Internal cube to evaluate STATIC SET formulas
 */
public class OlapSchemaStaticSetFormulaEvaluationCube extends OlapCube
{
  /**
   * Created once in the constructor, so every call to getCalcMemberManager and getCalcMembers
   * works on the same manager.
   */
  private final OlapCubeCalculatedMemberManager calcMemberManager;

  public OlapSchemaStaticSetFormulaEvaluationCube( OlapSchema schema )
  {
    super( schema, schema + ".static-set-evaluation", "STATIC SET evaluation cube" );

    calcMemberManager = new OlapCubeCalculatedMemberManager( getNameX(), schema.getCalcMemberManager() );
  }

  @Override
  public boolean isFactless()
  {
    return true;
  }

  @Override
  public List<IOlapBuilderBaseFactsDef> getCubeFacts()
  {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public OlapCubeCalculatedMemberManager getCalcMemberManager()
  {
    return calcMemberManager;
  }

  @Override
  public List<OlapMember> getCalcMembers()
  {
    return calcMemberManager.getVisibleCalculatedMembers( null );
  }

  @Override
  public OlapCube getUnderlying()
  {
    // There is no cube beneath this one, so any walk down getUnderlying() ends here.
    return this;
  }

  @Override
  public OlapRegularCube getRegularCube()
  {
    throw new RuntimeException( "internal error: inconsistent regular cube usage (static-set-eval)" );
  }

  @Override
  public OlapRegularCube getNonEmptyCube()
  {
    throw new RuntimeException( "internal error: inconsistent non-empty cube usage (static-set-eval)" );
  }

  @Override
  @Nullable
  public OlapSubSelectTupleFilter getSubSelectTupleFilter()
  {
    return null;
  }

  @Override
  public OlapFactMeasureGroupBaseManager getFactManager( String measureGroupName )
  {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public OlapFactCubeManager getCubeFactManager()
  {
    throw new CdDoNotCallMeProgrammingException();
  }

  @Override
  public OlapFactCubeManager getNullableCubeFactManager()
  {
    // Returns null rather than throwing, unlike getCubeFactManager, so callers can use it to test
    // whether facts exist.
    return null;
  }
}
