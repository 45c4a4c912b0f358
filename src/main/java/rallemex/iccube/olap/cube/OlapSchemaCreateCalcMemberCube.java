/*
 * A factless cube over a schema, used as the context for setting up calculated members. Its name
 * and description are both the schema's string form plus a fixed suffix, its calculated-member
 * manager is linked to the schema's own manager, and it is its own underlying cube. Facts, fact
 * managers and the regular and non-empty cube accessors all throw. getNullableCubeFactManager
 * returns null, so the base-class dimension logic takes its no-fact-manager paths.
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

public class OlapSchemaCreateCalcMemberCube extends OlapCube
   {
   private final OlapCubeCalculatedMemberManager calcMemberManager;

   public OlapSchemaCreateCalcMemberCube( OlapSchema schema ) {
      // The base constructor also copies every schema dimension into this cube.
      super( schema, schema + ".calc-members-setup", schema + ".calc-members-setup" );
      // getNameX reads the name set by the base constructor, so this must run after super.
      this.calcMemberManager = new OlapCubeCalculatedMemberManager( getNameX(), schema.getCalcMemberManager() );
      }

   @Override
   public boolean isFactless() {
      return true;
      }

   @Override
   public List<IOlapBuilderBaseFactsDef> getCubeFacts() {
      throw new CdDoNotCallMeProgrammingException();
      }

   @Override
   public OlapCubeCalculatedMemberManager getCalcMemberManager() {
      return calcMemberManager;
      }

   @Override
   public List<OlapMember> getCalcMembers() {
      // all
      return calcMemberManager.getVisibleCalculatedMembers( null );
      }

   @Override
   public OlapCube getUnderlying() {
      // Returning itself makes this the end of getClusterCube's chain.
      return this;
      }

   @Override
   public OlapRegularCube getRegularCube() {
      throw new RuntimeException( "internal error: inconsistent regular cube usage (create-calc-member)" );
      }

   @Override
   public OlapRegularCube getNonEmptyCube() {
      throw new RuntimeException( "internal error: inconsistent non-empty cube usage (create-calc-member)" );
      }

   @Nullable
   @Override
   public OlapSubSelectTupleFilter getSubSelectTupleFilter() {
      return null;
      }

   @Override
   public OlapFactMeasureGroupBaseManager getFactManager( String measureGroupName ) {
      throw new CdDoNotCallMeProgrammingException();
      }

   @Override
   public OlapFactCubeManager getCubeFactManager() {
      throw new CdDoNotCallMeProgrammingException();
      }

   @Override
   public OlapFactCubeManager getNullableCubeFactManager() {
      // Null makes isOwnDimension accept every listed dimension, and makes the measure-group name
      // and caption lists empty.
      return null;
      }
   }
