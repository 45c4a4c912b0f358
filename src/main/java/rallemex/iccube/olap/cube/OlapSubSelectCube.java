/*
 * Wraps an underlying cube with the restrictions of a sub-select: an optional one-dimension tuple
 * filter and an optional list of sub-cubes. Facts, calculated members, perspective, regular and
 * non-empty cubes and update time all delegate to the underlying cube. Member acceptance, lookup
 * of filtered members, axis definitions and category touching go through the filter instead. Tuple
 * dimensionality is computed lazily as the union of the sub-cubes' and the filter's
 * dimensionality, then reused. Only the underlying cube's measures dimension is added to this cube
 * at construction.
 */
package rallemex.iccube.olap.cube;

import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.cluster.shared.schema.S_BitSetTupleDimensionality;
import rallemex.iccube.cluster.shared.schema.S_TupleDimensionality;
import rallemex.iccube.olap.component.naming.ONames;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberFactory;
import rallemex.iccube.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.IOlapMembers;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.select.OlapBaseSubSelectInstr;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.goodies.perspective.OlapPerspective;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapSubSelectCube extends OlapCube
{
  /**
   * Only its non-visual flag is read, in isVisual.
   */
  private final OlapBaseSubSelectInstr instr;
  @Nullable
  private final OlapSubSelectTupleFilter subSelectDimensionFilter;
  @Nullable
  private final List<OlapSubCubeEntity> subCubes;
  private final OlapCube underlying;
  /**
   * Holds a single entry under a fixed key, so ConcurrentHashMap.computeIfAbsent computes the
   * tuple dimensionality at most once, even with concurrent callers.
   */
  private final ConcurrentHashMap<String, S_TupleDimensionality> cache = new ConcurrentHashMap<>();

  public OlapSubSelectCube( OlapBaseSubSelectInstr instr, @Nullable OlapSubSelectTupleFilter subSelectDimensionFilter, @Nullable List<OlapSubCubeEntity> subCubes, OlapCube underlying )
  {
    super( underlying.getSchema(), setupName( underlying ), setupDescription( underlying ) );

    this.instr = instr;
    this.subSelectDimensionFilter = subSelectDimensionFilter;
    this.subCubes = subCubes;
    this.underlying = underlying;
    // Registers the underlying cube's measures dimension so measures can be reached from this
    // cube.
    addDimension( underlying.getMeasuresDimension() );
  }

  public S_TupleDimensionality getTupleDimensionality()
  {
    // The result stays cached for this cube's lifetime; the filter and sub-cubes are not re-read
    // after the first call.
    return cache.computeIfAbsent( "CACHE",
        key ->
        {
          S_TupleDimensionality dim = new S_BitSetTupleDimensionality();

          // union of the sub-cubes and the sub-select dimensionality

          // 1. sub-cubes

          if ( subCubes != null && !subCubes.isEmpty() )
          {
            // The empty starting bitset is replaced, not merged, and the sub-cubes are folded with
            // union. For sub-cubes A, B, C this gives C.union(B.union(A)). get() cannot fail here
            // because the list was checked to be non-empty.
            dim = subCubes.stream().map( s -> s.asClusterCube( null ).getTupleDimensionality() ).reduce( ( acc, dim2 ) -> dim2.union( acc ) ).get();
          }
          // 2. sub-select (a 1-D dimension)

          if ( subSelectDimensionFilter != null )
          {
            // With no sub-cubes, this is the empty bitset dimensionality united with the filter's
            // own.
            return dim.union( subSelectDimensionFilter.getTupleDimensionality() );
          }
          else
          {
            return dim;
          }
        } );
  }

  @Override
  @Nullable
  public OlapPerspective getPerspective()
  {
    return underlying.getPerspective();
  }

  private static String setupName( OlapCube underlying )
  {
    return "(sub-select) " + ONames.name4Log( underlying );
  }

  private static String setupDescription( OlapCube underlying )
  {
    return "(sub-select) " + underlying.getDescription();
  }

  public boolean isVisual()
  {
    // A sub-select counts as visual unless its instruction is marked non-visual.
    return !instr.isNonVisual();
  }

  @Override
  public boolean isFactless()
  {
    return underlying.isFactless();
  }

  @Override
  public List<IOlapBuilderBaseFactsDef> getCubeFacts()
  {
    return underlying.getCubeFacts();
  }

  @Override
  public OlapCube getUnderlying()
  {
    return underlying;
  }

  @Override
  public OlapRegularCube getRegularCube()
  {
    return underlying.getRegularCube();
  }

  @Override
  public OlapRegularCube getNonEmptyCube()
  {
    return underlying.getNonEmptyCube();
  }

  @Override
  @Nullable
  public OlapSubSelectTupleFilter getSubSelectTupleFilter()
  {
    return subSelectDimensionFilter;
  }

  @Override
  public OlapCubeCalculatedMemberManager getCalcMemberManager()
  {
    return underlying.getCalcMemberManager();
  }

  @Override
  public List<OlapMember> getCalcMembers()
  {
    return underlying.getCalcMembers();
  }

  @Override
  public OlapFactMeasureGroupBaseManager getFactManager( String measureGroupName )
  {
    return underlying.getFactManager( measureGroupName );
  }

  @Override
  public OlapFactCubeManager getCubeFactManager()
  {
    return underlying.getCubeFactManager();
  }

  @Override
  public OlapFactCubeManager getNullableCubeFactManager()
  {
    return underlying.getNullableCubeFactManager();
  }

  @Override
  public Date getLastDataUpdatedTime()
  {
    return underlying.getLastDataUpdatedTime();
  }

  public boolean isAcceptingMember( OlapMember member )
  {
    // With no filter, every member is accepted.
    return subSelectDimensionFilter == null || subSelectDimensionFilter.isAccepting( member );
  }

  @Nullable
  public List<List<OlapTuple>> getDefinition()
  {
    // Returns null when there is no dimension filter, so callers must handle that case.
    return subSelectDimensionFilter != null ? subSelectDimensionFilter.getDefinition() : null;
  }

  @Nullable
  public OlapTupleSet<OlapTuple> getAxisForMdxFunction( int number )
  {
    // Like getDefinition, this returns null without a filter, whatever the axis number.
    return subSelectDimensionFilter != null ? subSelectDimensionFilter.getAxisForMdxFunction( number ) : null;
  }

  @Nullable
  public List<OlapSubCubeEntity> getSubCubes()
  {
    return subCubes;
  }

  @Override
  public OlapNonScalarEntity lookupEntityByMdxIdentifier( OlapNameContext nameContext, IOlapDimensionsPermission permissions, @Nullable List<OlapHierarchy> requestHierarchies, @Nullable List<OlapHierarchy> sessionHierarchies, OlapEntityIdentifier id )
  {
    OlapNonScalarEntity entity = super.lookupEntityByMdxIdentifier( nameContext, permissions, requestHierarchies, sessionHierarchies, id );

    // Only a member result can be rejected; other entity kinds, and any lookup made when no filter
    // is set, are returned unchanged.
    if ( subSelectDimensionFilter != null && entity instanceof OlapMember member )
    {
      // we forbid filtered-out members
      if ( !member.isMeasure() && !subSelectDimensionFilter.isAccepting( member ) )
      {
        // A non-measure member rejected by the filter is returned as a filtered-out member
        // wrapping it rather than as null. Measures always pass through.
        return OlapMemberFactory.createOlapFilteredOutMember( member );
      }
    }

    return entity;
  }

  public void touchCategories()
  {
    // Without a filter there is no definition, and the method does nothing. Otherwise every tuple
    // on every axis has its categories touched.
    List<List<OlapTuple>> axes = getDefinition();
    if ( axes == null )
    {
      return;
    }

    for ( List<OlapTuple> axis : axes )
    {
      for ( OlapTuple tuple : axis )
      {
        IOlapMembers.touchCategories( tuple );
      }
    }
  }
}
