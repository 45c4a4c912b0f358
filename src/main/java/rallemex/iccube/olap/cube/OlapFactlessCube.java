/*
 * Builds a cube with no facts and no measure group. Its name is made from the prefix and the
 * schema name. Its calculated members live in a manager of its own, chained to the schema's
 * manager. Each call that needs a regular cube or a fact manager throws an evaluation error
 * carrying the location given at construction. The nullable accessors return null instead, so code
 * can test for facts without catching that error.
 */
package rallemex.iccube.olap.cube;

import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.entity.cmember.OlapCubeCalculatedMemberManager;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.subselect.dimension.OlapSubSelectTupleFilter;
import rallemex.iccube.olap.facts.OlapFactCubeManager;
import rallemex.iccube.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Cube without facts over all the schema dimensions, used to evaluate MDX that names no cube; any
 * access to facts fails with an evaluation error at the given location.
 */
public class OlapFactlessCube extends OlapCube
   {
   /**
    * Kept only to put into the errors thrown by the fact-backed getters, so the failure points at
    * where the factless cube was asked for.
    */
   private final OlapErrorLocation location;
   private final OlapCubeCalculatedMemberManager calcMemberManager;

   /**
    * @param prefix tells the usage in the cube name (possibly empty)
    */
   public OlapFactlessCube( OlapErrorLocation location, String prefix, OlapSchema schema ) {
      // For a prefix "query " and a schema named Sales, the cube name is "query factless [Sales]".
      // The description is null.
      super( schema, prefix + "factless [" + schema.getName() + "]", null );
      this.location = location;
      // getNameX() is read after super(...) has set the name. The new manager is tied to this cube
      // name and to the schema's calculated member manager.
      this.calcMemberManager = new OlapCubeCalculatedMemberManager( getNameX(), schema.getCalcMemberManager() );
      }

   @Override
   public boolean isFactless() {
      return true;
      }

   @Override
   public List<IOlapBuilderBaseFactsDef> getCubeFacts() {
      return Collections.emptyList();
      }

   @Override
   public OlapCubeCalculatedMemberManager getCalcMemberManager() {
      return calcMemberManager;
      }

   @Override
   public List<OlapMember> getCalcMembers() {
      // Same call the regular cube makes for all of its calculated members, here on this cube's
      // own manager.
      return calcMemberManager.getVisibleCalculatedMembers( null );
      }

   @Override
   public OlapCube getUnderlying() {
      // The cube is its own underlying cube, so following getUnderlying stops here.
      return this;
      }

   @Override
   public OlapRegularCube getRegularCube() {
      // The regular and non-empty views, getFactManager and getCubeFactManager all throw this same
      // error with the stored location and the cube name.
      throw new OlapEvaluationException( location, OlapErrorCode.FACTLESS_CUBE_EVAL_TUPLE, getNameX() );
      }

   @Override
   public OlapRegularCube getNonEmptyCube() {
      throw new OlapEvaluationException( location, OlapErrorCode.FACTLESS_CUBE_EVAL_TUPLE, getNameX() );
      }

   @Nullable
   @Override
   public OlapSubSelectTupleFilter getSubSelectTupleFilter() {
      return null;
      }

   @Override
   public OlapFactMeasureGroupBaseManager getFactManager( String measureGroupName ) {
      throw new OlapEvaluationException( location, OlapErrorCode.FACTLESS_CUBE_EVAL_TUPLE, getNameX() );
      }

   @Override
   public OlapFactCubeManager getCubeFactManager() {
      throw new OlapEvaluationException( location, OlapErrorCode.FACTLESS_CUBE_EVAL_TUPLE, getNameX() );
      }

   @Override
   public OlapFactCubeManager getNullableCubeFactManager() {
      // The nullable counterpart of getCubeFactManager: it returns null where the other throws.
      return null;
      }
   }
