/*
 * Instantiates OLAP members, choosing the concrete class from whether the hierarchy is base,
 * whether the level is the last one, whether the hierarchy is parent-child and whether the level
 * is hollow. It covers members built from a builder context, terminal members created on the fly
 * over an in-memory level data handler, All members, calculated members, measure members, and a
 * few special or wrapping members. Calculated-member creation validates cell properties first. On
 * the measures dimension, an associated measure group must name a group visible under the caller's
 * cube permissions. On any other dimension, neither an associated measure group nor a display
 * folder may be set.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.shared.schema.S_MeasureIndex;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.memory.OlapBaseMemoryLevelMember;
import rallemex.iccube.olap.entity.permissions.IOlapCubePermission;
import rallemex.iccube.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstr;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;
import rallemex.iccube.olap.eval.select.context.OlapCreateCalcMemberEvaluationContext;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapMemberFactory {

  /**
   * Only when isBase is true and the level is the last level of a non-parent-child hierarchy does
   * this produce an OlapTerminalMember. Every other case, including a null level, goes to
   * createRegularMember, which can still return a terminal class for non-base hierarchies.
   */
  public static OlapMember createMember(OlapBuilderContext context, boolean isBase, @Nullable OlapLevel level, OlapMember memberParent
      , String memberName, OlapMemberKey key, OlapMemberPropertiesValues propertiesValues) {
    if (isBase && level != null && level.isLast() && !level.getHierarchy().isParentChild()) {
      return createOlapTerminalMember(context, level, memberParent, memberName, key, propertiesValues);
    }
    return createRegularMember(context, level, memberParent, memberName, key, propertiesValues);
  }

  /**
   * Eligibility uses the structural last-level flag rather than isLast, and parent-child
   * hierarchies are always excluded.
   */
  public static boolean canBeOnTheFly(OlapLevel level) {
    return level.getIsStructuralLastLevel() && !level.getHierarchy().isParentChild();
  }

  /**
   * The member reads its data from the handler at dataHandlerIdx instead of taking name, key and
   * properties. Callers must check canBeOnTheFly first; otherwise the call throws with the level's
   * name. A base hierarchy gives OlapTerminalMember; a non-base one gives the hollow or non-hollow
   * NoBase terminal class.
   */
  public static OlapMember createOnTheFly(OlapLevel level, OlapBaseMemoryLevelMember dataHandler, int dataHandlerIdx, int uniqueHierarchyMemberIndex) {
    if (canBeOnTheFly(level)) {
      if (level.getHierarchy().isBase()) {
        return new OlapTerminalMember(dataHandler, dataHandlerIdx, uniqueHierarchyMemberIndex);
      }
      else {
        if (level.isHollow()) {
          return new OlapNoBaseHollowTerminalMember(dataHandler, dataHandlerIdx, uniqueHierarchyMemberIndex);
        }
        else {
          return new OlapNoBaseTerminalMember(dataHandler, dataHandlerIdx, uniqueHierarchyMemberIndex);
        }
      }
    }
    else {
      throw new CdShouldNotBeHereProgrammingException(level.getNameX());
    }
  }
  
  /**
   * Decision table: a null level or a base hierarchy gives OlapMemberWithChildren. A non-base last
   * level of a non-parent-child hierarchy gives a NoBase terminal member, hollow or not. Any other
   * non-base level gives OlapHollowRegularMember or OlapNoBaseRegularMember, depending on
   * isHollow.
   */
  public static OlapMember createRegularMember(OlapBuilderContext context, OlapLevel level, OlapMember memberParent
      , String memberName, OlapMemberKey key, OlapMemberPropertiesValues propertiesValues) {
    if (level != null && !level.getHierarchy().isBase()) {
      if (level.isLast() && !level.getHierarchy().isParentChild()) {
        if (level.isHollow()) {
          return new OlapNoBaseHollowTerminalMember(context, level, memberParent, memberName, key, propertiesValues);
        }
        else {
          return new OlapNoBaseTerminalMember(context, level, memberParent, memberName, key, propertiesValues);
        }
      }
      else {
        if (level.isHollow()) {
          return new OlapHollowRegularMember(context, level, memberParent, memberName, key, propertiesValues);
        }
        else {
          return new OlapNoBaseRegularMember(context, level, memberParent, memberName, key, propertiesValues);
        }
      }
    }
    else {
      return new OlapMemberWithChildren(context, level, memberParent, memberName, key, propertiesValues);
    }
  }

  /**
   * The shorter overloads default the key and then the property values to null.
   */
  public static OlapMember createOlapAllMember(OlapBuilderContext context, OlapLevel level, String name) {
    return createOlapAllMember(context, level, name, null);
  }

  public static OlapMember createOlapAllMember(OlapBuilderContext context, OlapLevel level, String name, @Nullable OlapMemberKey key) {
    return createOlapAllMember(context, level, name, key, null);
  }

  public static OlapMember createOlapAllMember(OlapBuilderContext context, OlapLevel level, String name, @Nullable OlapMemberKey key, @Nullable OlapMemberPropertiesValues propertiesValues) {
    // Non-base hierarchies get OlapNoBaseRegularAllMember; a null level or a base hierarchy gets
    // OlapAllMember.
    if (level != null && !level.getHierarchy().isBase()) {
      return new OlapNoBaseRegularAllMember(context, level, name, key, propertiesValues);
    }
    else {
      return new OlapAllMember(context, level, name, key, propertiesValues);
    }
  }

  /**
   * declarationOrder is used only for select-statement members; schema-level calculated members
   * ignore it. This overload and the next differ only in whether the anchor is a level or a
   * member.
   */
  public static OlapCalculatedMember createOlapCalculatedMember(OlapCreateCalcMemberEvaluationContext context, boolean definedAtSelectStatementLevel, long declarationOrder, String name, OlapLevel anchor
      , OlapInstrLocationRange idRange, OlapInstr formula, OlapCellProperties cellProperties, @Nullable String definedUniqueName) {
    validateCellProperties(context, idRange, name, dimensionOf(anchor), cellProperties);
    if (definedAtSelectStatementLevel) {
      return new OlapSelectCalculatedMember(declarationOrder, name, anchor, idRange, formula, cellProperties, definedUniqueName);
    }
    return new OlapSchemaCalculatedMember(name, anchor, idRange, formula, cellProperties, definedUniqueName);
  }

  public static OlapCalculatedMember createOlapCalculatedMember(OlapCreateCalcMemberEvaluationContext context, boolean definedAtSelectStatementLevel, long declarationOrder, String name, OlapMember anchor
      , OlapInstrLocationRange idRange, OlapInstr formula, OlapCellProperties cellProperties, @Nullable String definedUniqueName) {
    validateCellProperties(context, idRange, name, dimensionOf(anchor), cellProperties);
    if (definedAtSelectStatementLevel) {
      return new OlapSelectCalculatedMember(declarationOrder, name, anchor, idRange, formula, cellProperties, definedUniqueName);
    }
    return new OlapSchemaCalculatedMember(name, anchor, idRange, formula, cellProperties, definedUniqueName);
  }

  public static OlapMeasureMember createOlapMeasureMember(OlapLevel level, S_MeasureIndex index, String name, IOlapBuilderBaseFactsDef measureGroup
      , OlapBuilderInputType cubeDataType, OlapAggregationType hierarchyAggregationType, boolean emptyIsZero) {
    // The last constructor argument is always null from this factory.
    return new OlapMeasureMember(level, index, name, measureGroup, cubeDataType, hierarchyAggregationType, emptyIsZero, null);
  }

  public static OlapLookupByKeyNullMember createLookupByKeyNullMember(OlapHierarchy hierarchy) {
    return new OlapLookupByKeyNullMember(hierarchy);
  }

  public static OlapFilteredOutMember createOlapFilteredOutMember(OlapMember underlying) {
    return new OlapFilteredOutMember(underlying);
  }

  public static OlapTerminalMember createOlapTerminalMember(OlapBuilderContext context, OlapLevel level, @Nullable OlapMember parent, String name, OlapMemberKey key, OlapMemberPropertiesValues propertiesValues) {
    return new OlapTerminalMember(context, level, parent, name, key, propertiesValues);
  }

  /**
   * A null context returns before any check, so neither the measure-group nor the display-folder
   * rules apply.
   */
  private static void validateCellProperties(OlapCreateCalcMemberEvaluationContext context, OlapInstrLocationRange idRange, String name, OlapDimension dimension, OlapCellProperties cellProperties) {
    if (context == null) {
      return;
    }
    OlapCube measuresCube = null;
    // measuresCube stays null for non-measures dimensions, which routes them to the stricter
    // calculated-member rules.
    if (dimension.isMeasures()) {
      measuresCube = dimension.getCube();
    }
    if (measuresCube != null) {
      IOlapSchemaPermission schemaPermissions = context.getSchemaPermissions();
      IOlapCubePermission permissions = schemaPermissions.getCubePermissions(measuresCube);
      // Only measure groups visible under the caller's cube permissions are accepted, so a group
      // hidden from the caller is rejected the same way as an unknown name.
      Set<String> measureGroups = measuresCube.getMeasureGroupNames(permissions);
      validateCalcMeasureCellProperties(idRange, name, cellProperties, measureGroups);
    }
    else {
      validateCalcMemberCellProperties(idRange, name, cellProperties);
    }
  }

  private static void validateCalcMeasureCellProperties(OlapInstrLocationRange idRange, String name, OlapCellProperties cellProperties, Set<String> measureGroups) {
    if (cellProperties == null) {
      return;
    }
    String amg = cellProperties.getAssociatedMeasureGroup();
    if (amg != null) {
      // Matching is case-insensitive, so an associated group "sales" is accepted when the cube has
      // "Sales".
      OlapCaseInsensitiveNames names = new OlapCaseInsensitiveNames(measureGroups);
      if (!names.contains(amg)) {
        throw new OlapEvaluationException(idRange, OlapErrorCode.CALC_MEASURE_UNKNOWN_ASSOCIATED_MEASURE_GROUP, name, amg);
      }
    }
  }

  private static void validateCalcMemberCellProperties(OlapInstrLocationRange idRange, String name, OlapCellProperties cellProperties) {
    if (cellProperties == null) {
      return;
    }
    // Pour une membre calculé on ne permet pas la saisie d'un lien avec un Groupe de mesure
    String amg = cellProperties.getAssociatedMeasureGroup();
    // Null or blank values pass; only a non-blank value raises the error.
    if (CdStringUtils.isNotNullAndNotBlank(amg)) {
      throw new OlapEvaluationException(idRange, OlapErrorCode.CALC_MEMBER_ASSOCIATED_MEASURE_GROUP, name);
    }

    // Pour une membre calculé, on ne permet pas le Display Folder
    String df = cellProperties.getDisplayFolder();
    // Same rule as above: blank display folders are tolerated.
    if (CdStringUtils.isNotNullAndNotBlank(df)) {
      throw new OlapEvaluationException(idRange, OlapErrorCode.CALC_MEMBER_DISPLAY_FOLDER, name);
    }
  }

  /**
   * Returns the anchor's dimension; the caller tests isMeasures on the result.
   */
  private static OlapDimension dimensionOf(OlapLevel anchor) {
    return anchor.getDimension();
  }

  /**
   * Member-anchor counterpart of the level overload above.
   */
  private static OlapDimension dimensionOf(OlapMember anchor) {
    return anchor.getDimension();
  }
}
