/*
 * Keeps a schema's drillthrough actions by name in a case-insensitive map and finds which of them
 * apply to a cell coordinate. Every read and write of the map holds the map's own monitor, and
 * adding, removing or clearing first refuses read-only schemas with SCHEMA_READ_ONLY. A new
 * action's optional target is normalized to a "[cube].[measure group]" string checked against the
 * schema's cubes. Lookups derive a string of the same shape from the coordinate's measure or
 * highest-priority calculated member and keep actions whose target matches or that have no target.
 */
package rallemex.iccube.olap.eval.action;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapCalculatedMember;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.tuple.OlapTuple;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.goodies.drillthrough.OlapDrillthroughReturn;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapActionManager {
   /**
    * Case-insensitive keys, so "Detail" and "DETAIL" name the same action; the map is also the
    * lock object for all access.
    */
   private final Map<String, OlapDrillthroughAction> actions;
   private final OlapSchema schema;

   public OlapActionManager(OlapSchema schema) {
      this.actions = new CdCaseInsensitiveHashMap<>();
      this.schema = schema;
   }

   public boolean contains(String name) {
      synchronized (actions) {
         return actions.containsKey(name);
      }
   }

   public int getDrillthroughActionCount() {
      synchronized (actions) {
         return actions.size();
      }
   }

   /**
    * The measure group string is derived outside the lock since it only reads the tuple; the
    * returned list is built anew on each call, so changing it leaves the registry untouched.
    */
   public List<OlapDrillthroughAction> getDrillthroughActions(String cubeName, OlapTuple tuple) {
      String coordinateMeasureGroupQN = getCoordinateMeasureGroupQN(cubeName, tuple);

      synchronized (actions) {
         List<OlapDrillthroughAction> actionsDT = new ArrayList<>();

         //
         // bind actions to coordinates using measure group
         //
         for (OlapDrillthroughAction action : actions.values()) {
            if (action.isBoundToMeasureGroup(coordinateMeasureGroupQN)) {
               actionsDT.add(action);
            }
         }

         return actionsDT;
      }
   }

   @Nullable
   private String getCoordinateMeasureGroupQN(String cubeName, OlapTuple tuple) {
      // Starts from the tuple's measure member, which becomes the candidate only when it is itself
      // a calculated member.
      OlapMember coordinateEvalMember = tuple.getMeasureMember();

      OlapCalculatedMember coordinateEvalMemberCM = (coordinateEvalMember instanceof OlapCalculatedMember) ? (OlapCalculatedMember) coordinateEvalMember : null;

      // With more than one member, every calculated member in the tuple competes and
      // highestPriorityMember keeps the winner; a one-member tuple skips this scan.
      if (tuple.getMemberCount() > 1) {
         for (int mm = 0; mm < tuple.getMemberCount(); mm++) {
            OlapMember member = tuple.getMember(mm);

            if (member instanceof OlapCalculatedMember memberC) {
               if (coordinateEvalMemberCM == null) {
                  coordinateEvalMemberCM = memberC;
               } else {
                  coordinateEvalMemberCM = OlapCalculatedMember.highestPriorityMember(null, coordinateEvalMemberCM, memberC);
               }
            }
         }
      }

      // A chosen calculated member decides alone: with no associated measure group the result is
      // null, with no fallback to the measure member, so only global actions match.
      if (coordinateEvalMemberCM != null) {
         String mg = coordinateEvalMemberCM.getAssociatedMeasureGroup();
         if (mg != null) {
            return "[" + cubeName + "].[" + CdMdxUtils.escape(mg) + "]";
         }
         return null;
      }

      // Example: cube name Sales and measure group Fact give "[Sales].[Fact]"; only the measure
      // group part is escaped here.
      if (coordinateEvalMember instanceof OlapMeasureMember coordinateEvalMemberM) {
         IOlapBuilderBaseFactsDef mg = coordinateEvalMemberM.getMeasureGroup();
         return "[" + cubeName + "].[" + CdMdxUtils.escape(mg.getMeasureGroupName()) + "]";
      }

      // Null means there is no measure or calculated member to bind, and getDrillthroughActions
      // then keeps only actions with no target.
      return null;
   }

   public void addDrillthroughIfNotContained(
         OlapInstrLocationRange definitionRange,
         IOlapSchemaPermission schemaPermissions,
         String name,
         @Nullable Long maxRows,
         List<OlapDrillthroughReturn> returns,
         @Nullable OlapEntityIdentifier target
   ) {
      // The read-only check comes first, so a rejected request never reaches target validation or
      // the map.
      if (schemaPermissions.isReadOnly()) {
         String schema = schemaPermissions.getSchema().getName();

         throw new OlapEvaluationException(definitionRange, OlapErrorCode.SCHEMA_READ_ONLY, schema);
      }

      //
      // normalize target as QN Mdx String (norm form)
      //
      String targetQN = null;
      // Normalization runs outside the lock and may throw, in which case nothing is stored.
      if (target != null) {
         targetQN = normalizeTargetQN(definitionRange, target);
      }

      // The contains check and the put share one hold of the lock (contains re-enters the same
      // monitor), so of two concurrent adds with one name the second fails with DUPLICATED_ACTION
      // instead of replacing the first.
      synchronized (actions) {
         if (contains(name)) {
            throw new OlapEvaluationException(definitionRange, OlapErrorCode.DUPLICATED_ACTION, name);
         }

         actions.put(name, new OlapDrillthroughAction(name, maxRows, returns, targetQN));
      }
   }

   private String normalizeTargetQN(OlapInstrLocationRange definitionRange, OlapEntityIdentifier target) {
      //
      // validation and normalization of "target"
      //
      if (target.getPartCount() > 2) {
         throw new OlapEvaluationException(definitionRange, OlapErrorCode.DRILLTHROUGH_ACTION_TARGET_NAME_ERROR, target.asMdxString());
      }

      // Accepted shapes are "[measure group]" when the schema has exactly one cube, or
      // "[cube].[measure group]"; more than two parts is rejected before the cubes are read.
      List<OlapRegularCube> cubes = schema.getCubes();

      int cubeCount = cubes.size();

      // With several cubes a one-part target is ambiguous, so the cube part is required.
      if (cubeCount > 1 && target.getPartCount() != 2) {
         //
         // need to specify cube name
         //
         throw new OlapEvaluationException(definitionRange, OlapErrorCode.DRILLTHROUGH_ACTION_TARGET_NAME_MISSING_CUBE, target.asMdxString());
      }

      // Reached for zero cubes whatever the part count, since the multi-cube check above cannot
      // fire then.
      if (cubeCount == 0) {
         throw new OlapEvaluationException(definitionRange, OlapErrorCode.DRILLTHROUGH_ACTION_TARGET_NAME_NO_CUBE, target.asMdxString());
      }

      // Example: target [Fact] in a schema whose only cube has getNameX Sales becomes
      // "[Sales].[Fact]"; a two-part target keeps its own cube part even when there is a single
      // cube.
      String cubeName = target.getPartCount() == 2 ? target.getFirstPartAsName() : cubes.getFirst().getNameX();

      String measureGroupName = target.getLastPartAsName();

      return "[" + CdMdxUtils.escape(cubeName) + "].[" + CdMdxUtils.escape(measureGroupName) + "]";
   }

   public OlapDrillthroughAction remove(
         @Nullable OlapErrorLocation errorLocation,
         IOlapSchemaPermission schemaPermissions,
         String name
   ) {
      if (schemaPermissions.isReadOnly()) {
         String schema = schemaPermissions.getSchema().getName();

         throw new OlapEvaluationException(errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema);
      }

      synchronized (actions) {
         // Returns the removed action, or null when no action has that name; an unknown name
         // raises no error here.
         return actions.remove(name);
      }
   }

   public void clear(@Nullable OlapErrorLocation errorLocation, IOlapSchemaPermission schemaPermissions) {
      // A read-only schema is refused even when the map is already empty.
      if (schemaPermissions.isReadOnly()) {
         String schema = schemaPermissions.getSchema().getName();

         throw new OlapEvaluationException(errorLocation, OlapErrorCode.SCHEMA_READ_ONLY, schema);
      }

      synchronized (actions) {
         actions.clear();
      }
   }
}
