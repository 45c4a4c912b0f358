/*
 * Presents a perspective as a cube. The name comes from the perspective, and facts, fact managers,
 * calculated members, the factless flag and the data update time all come from one regular cube.
 * The constructor adds only the [Measures] dimension of that regular cube. isPerspective and
 * getPerspective let callers tell this cube apart from the one it wraps.
 */
package rallemex.iccube.olap.cube;

import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.goodies.perspective.OlapPerspective;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A non-default perspective exposed as a cube: it is named after the perspective and shares the
 * [Measures] dimension, facts and calculated members of the regular cube underneath; what the
 * perspective hides is filtered by the permissions.
 */
public class OlapPerspectiveCube extends OlapCube
   {
   private final OlapPerspective perspective;
   /**
    * Target of every forwarding getter below, and the answer for the underlying, regular and
    * non-empty views.
    */
   private final OlapRegularCube underlying;

   public OlapPerspectiveCube( OlapPerspective perspective, OlapRegularCube underlying ) {
      // Schema and description come from the regular cube, so two perspectives on one cube differ
      // here only by name.
      super( underlying.getSchema(), perspective.getName(), underlying.getDescription() );
      this.perspective = perspective;
      this.underlying = underlying;
      // The measures dimension is taken from the regular cube rather than built for the
      // perspective.
      addDimension( underlying.getMeasuresDimension() );
      }

   @Override
   public boolean isPerspective() {
      return true;
      }

   @Override
   public OlapPerspective getPerspective() {
      return perspective;
      }

   @Override
   public boolean isFactless() {
      // Follows the wrapped cube instead of fixing a value.
      return underlying.isFactless();
      }

   @Override
   public List<IOlapBuilderBaseFactsDef> getCubeFacts() {
      return underlying.getCubeFacts();
      }

   @Override
   public OlapCube getUnderlying() {
      return underlying;
      }

   @Override
   public OlapRegularCube getRegularCube() {
      // The regular and non-empty views both return the wrapped cube, so unlike the factless cube
      // these never throw.
      return underlying;
      }

   @Override
   public OlapRegularCube getNonEmptyCube() {
      return underlying;
      }

   @Nullable
   @Override
   public OlapSubSelectTupleFilter getSubSelectTupleFilter() {
      return null;
      }

   @Override
   public OlapCubeCalculatedMemberManager getCalcMemberManager() {
      // The same manager object as the regular cube's, so a calculated member added through it is
      // seen by both cubes.
      return underlying.getCalcMemberManager();
      }

   @Override
   public List<OlapMember> getCalcMembers() {
      return underlying.getCalcMembers();
      }

   @Override
   public OlapFactMeasureGroupBaseManager getFactManager( String measureGroupName ) {
      return underlying.getFactManager( measureGroupName );
      }

   @Override
   public OlapFactCubeManager getCubeFactManager() {
      return underlying.getCubeFactManager();
      }

   @Override
   public OlapFactCubeManager getNullableCubeFactManager() {
      return underlying.getNullableCubeFactManager();
      }

   /**
    * Read from the regular cube, so adopting or unloading partitions there changes what this cube
    * reports too.
    */
   @Override
   public Date getLastDataUpdatedTime() {
      return underlying.getLastDataUpdatedTime();
      }
   }
