/*
 * Collects perspective definition lines, sorted by kind into three lists, and turns them into an
 * OlapPerspective. build creates a fresh member filter and rename table, passes them and the line
 * lists to the new perspective's constructor, then fills those same two instances in a fixed
 * order: visibility lines, then renames, then default members. Visibility lines record dimensions,
 * measure groups and cube entities on the perspective itself and push members, hierarchies, levels
 * and measures into the filter. Each rename is checked against earlier renames and existing names
 * before it is recorded, and an entity of an unsupported kind stops the build with a parse error
 * located at the line's first token.
 */
package rallemex.iccube.olap.goodies.perspective;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.iccube.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.iccube.exception.OlapErrorCode;
import rallemex.iccube.exception.OlapErrorLocation;
import rallemex.iccube.mdx.parser.exception.MdxParserException;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.OlapCubeEntity;
import rallemex.iccube.olap.entity.OlapMeasureGroup;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarAbstractEntity;
import rallemex.iccube.olap.eval.exception.OlapEvaluationException;
import rallemex.iccube.olap.eval.instr.OlapInstrLocationRange;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapPerspectiveBuilder {

  private final String name;
  private final boolean isDefault;
  /**
   * Null when built with the two-argument constructor; in that case the dimension rename check
   * against existing cube dimensions is skipped.
   */
  @Nullable
  private final OlapRegularCube cube;
  /**
   * Each list keeps lines in the order they were added, and the lists are handed as is to every
   * perspective that build creates.
   */
  private final List<OlapPerspectiveVisibilityDefinitionLine> visibilityLines = new ArrayList<>();
  private final List<OlapPerspectiveRenameDefinitionLine> renameLines = new ArrayList<>();
  private final List<OlapPerspectiveDefaultDefinitionLine> defaultLines = new ArrayList<>();

  public OlapPerspectiveBuilder(IOlapBuilderPerspectiveDef def, @Nullable OlapRegularCube cube) {
    this(def.getName(), def.isDefault(), cube);
  }

  public OlapPerspectiveBuilder(String name, boolean isDefault, @Nullable OlapRegularCube cube) {
    this.name = name;
    this.isDefault = isDefault;
    this.cube = cube;
  }

  public OlapPerspectiveBuilder(String name, boolean isDefault) {
    this.isDefault = isDefault;
    this.name = name;
    this.cube = null;
  }

  public void addLines(List<OlapPerspectiveDefinitionLine> lines) {
    for (OlapPerspectiveDefinitionLine line : lines) {
      addLine(line);
    }
  }

  /**
   * Dispatches on the runtime subclass; a line that is none of the three known kinds is dropped
   * without error.
   */
  public void addLine(OlapPerspectiveDefinitionLine line) {
    if (line instanceof OlapPerspectiveVisibilityDefinitionLine) {
      visibilityLines.add((OlapPerspectiveVisibilityDefinitionLine) line);
    } else if (line instanceof OlapPerspectiveRenameDefinitionLine) {
      renameLines.add((OlapPerspectiveRenameDefinitionLine) line);
    } else if (line instanceof OlapPerspectiveDefaultDefinitionLine) {
      defaultLines.add((OlapPerspectiveDefaultDefinitionLine) line);
    }
  }

  /**
   * Throws MdxParserException for an unsupported entity type and the unchecked
   * OlapEvaluationException for a rejected rename; each call builds a new filter and rename table,
   * so two calls give perspectives that share only the line lists.
   */
  public OlapPerspective build() throws MdxParserException {
    OlapPerspectiveMemberFilter memberFilter = new OlapPerspectiveMemberFilter(name);
    OlapPerspectiveRenames renames = new OlapPerspectiveRenames();

    OlapPerspective perspective = new OlapPerspective(
      cube,
      isDefault,
      name,
      visibilityLines,
      renameLines,
      defaultLines,
      memberFilter,
      renames
    );

    // Visibility entries go into the filter before default members are added to it, and renames
    // are validated in line order, so an earlier rename line wins over a later clashing one.
    buildMemberFilter(perspective, memberFilter);
    buildRenames(perspective, renames);
    buildDefaults(perspective, memberFilter);

    return perspective;
  }

  /**
   * Default members are handed to the filter one by one in line order, with no check here.
   */
  private void buildDefaults(OlapPerspective perspective, OlapPerspectiveMemberFilter memberFilter) {
    for (OlapPerspectiveDefaultDefinitionLine defaultLine : defaultLines) {
      memberFilter.addDefaultMember(defaultLine.getDefaultMember());
    }
  }

  private void buildMemberFilter(OlapPerspective perspective, OlapPerspectiveMemberFilter memberFilter) throws MdxParserException {
    for (OlapPerspectiveVisibilityDefinitionLine visibilityLine : visibilityLines) {
      // forEachMember calls visit once per entity named by the line, with the visibility flag that
      // applies to it.
      visibilityLine.forEachMember(new OlapPerspectiveVisibilityDefinitionLine.Visitor() {
        @Override
        public void visit(OlapNonScalarAbstractEntity mdxEntity, boolean isVisible) throws MdxParserException {
          if (mdxEntity instanceof OlapMember member) {
            memberFilter.addEntity(member, isVisible);
          } else if (mdxEntity instanceof OlapDimension dimension) {
            perspective.addEntity(dimension, isVisible);
            for (OlapHierarchy hierarchy : dimension.getHierarchies()) {
              memberFilter.addEntity(hierarchy, isVisible);
            }
          } else if (mdxEntity instanceof OlapHierarchy hierarchy) {
            memberFilter.addEntity(hierarchy, isVisible);
          } else if (mdxEntity instanceof OlapLevel level) {
            memberFilter.addEntity(level, isVisible);
          } else if (mdxEntity instanceof OlapMeasureGroup measureGroup) {
            perspective.addEntity(measureGroup, isVisible);
            memberFilter.addEntity(measureGroup, isVisible);
            for (OlapMeasureMember measureMember : measureGroup.getMeasures()) {
              memberFilter.addEntity(measureMember, isVisible);
            }
          } else if (mdxEntity instanceof OlapCubeEntity cube) {
            perspective.addEntity(cube, isVisible);
          } else {
            throwInvalidEntityType(visibilityLine, mdxEntity);
          }
        }
      });
    }
  }

  /**
   * Each line is validated against the renames recorded so far and then added, so the first bad
   * line aborts the loop with the earlier renames already stored; for example, renaming dimension
   * X to "A" and then Y to "A" fails on the second line as a multiple dimension rename.
   */
  private void buildRenames(OlapPerspective perspective, OlapPerspectiveRenames renames) throws MdxParserException {
    for (OlapPerspectiveRenameDefinitionLine renameLine : renameLines) {
      OlapNonScalarAbstractEntity mdxEntity = renameLine.getEntity();
      if (mdxEntity instanceof OlapDimension dimension) {
        validateRenameDimension(renames, renameLine, dimension);
        renames.addName(renameLine.getName(), dimension);
      } else if (mdxEntity instanceof OlapHierarchy hierarchy) {
        validateRenameHierarchy(renames, renameLine, hierarchy);
        renames.addName(renameLine.getName(), hierarchy);
      } else if (mdxEntity instanceof OlapLevel level) {
        validateRenameLevel(renames, renameLine, level);
        renames.addName(renameLine.getName(), level);
      } else if (mdxEntity instanceof OlapMember member) {
        validateRenameMember(renames, renameLine, member);
        renames.addName(renameLine.getName(), member);
      } else {
        throwInvalidEntityType(renameLine, mdxEntity);
      }
    }
  }

  /**
   * Three checks run in order: the dimension already has a rename (reported with the entity's
   * MDX), the new name is already used by another dimension rename, or the new name matches an
   * existing dimension of the cube.
   */
  private void validateRenameDimension(OlapPerspectiveRenames renames, OlapPerspectiveRenameDefinitionLine renameLine, OlapDimension dimension) {
    if (renames.getName(dimension) != null) {
      throw new OlapEvaluationException(
        createErrorLocation(renameLine),
        OlapErrorCode.PERSPECTIVE_DUPLICATED_DIMENSION_RENAME,
        renameLine.getEntityMdx()
      );
    }
    if (renames.containsDimensionName(renameLine.getName())) {
      throw new OlapEvaluationException(
        createErrorLocation(renameLine),
        OlapErrorCode.PERSPECTIVE_MULTIPLE_DIMENSION_RENAME,
        renameLine.getName()
      );
    }
    if (cube != null && cube.lookupDimensionByName(OlapNameContext.DEFAULT_VALUES, renameLine.getName()) != null) {
      throw new OlapEvaluationException(
        createErrorLocation(renameLine),
        OlapErrorCode.PERSPECTIVE_EXISTING_DIMENSION_RENAME,
        renameLine.getName()
      );
    }
  }

  /**
   * Hierarchy name clashes are scoped to the hierarchy's own dimension, both among renames and
   * among existing hierarchies, so the same new name may be reused in another dimension.
   */
  private void validateRenameHierarchy(OlapPerspectiveRenames renames, OlapPerspectiveRenameDefinitionLine renameLine, OlapHierarchy hierarchy) {
    if (renames.getName(hierarchy) != null) {
      throw new OlapEvaluationException(
        createErrorLocation(renameLine),
        OlapErrorCode.PERSPECTIVE_DUPLICATED_HIERARCHY_RENAME,
        renameLine.getEntityMdx()
      );
    }
    if (renames.containsHierarchyName(hierarchy.getDimension(), renameLine.getName())) {
      throw new OlapEvaluationException(
        createErrorLocation(renameLine),
        OlapErrorCode.PERSPECTIVE_MULTIPLE_HIERARCHY_RENAME,
        renameLine.getName()
      );
    }
    OlapDimension dimension = hierarchy.getDimension();
    if (dimension.lookupHierarchyByName(OlapNameContext.DEFAULT_VALUES, renameLine.getName()) != null) {
      throw new OlapEvaluationException(
        createErrorLocation(renameLine),
        OlapErrorCode.PERSPECTIVE_EXISTING_HIERARCHY_RENAME,
        renameLine.getName()
      );
    }
  }

  /**
   * Level name clashes are scoped to the level's hierarchy; the existing-name check uses the
   * unfiltered lookup so any level of that hierarchy counts.
   */
  private void validateRenameLevel(OlapPerspectiveRenames renames, OlapPerspectiveRenameDefinitionLine renameLine, OlapLevel level) {
    if (renames.getName(level) != null) {
      throw new OlapEvaluationException(
        createErrorLocation(renameLine),
        OlapErrorCode.PERSPECTIVE_DUPLICATED_LEVEL_RENAME,
        renameLine.getEntityMdx()
      );
    }
    if (renames.containsLevelName(level.getHierarchy(), renameLine.getName())) {
      throw new OlapEvaluationException(
        createErrorLocation(renameLine),
        OlapErrorCode.PERSPECTIVE_MULTIPLE_LEVEL_RENAME,
        renameLine.getName()
      );
    }
    OlapHierarchy hierarchy = level.getHierarchy();
    if (hierarchy.unfilteredLookupLevelByName(OlapNameContext.DEFAULT_VALUES, renameLine.getName()) != null) {
      throw new OlapEvaluationException(
        createErrorLocation(renameLine),
        OlapErrorCode.PERSPECTIVE_EXISTING_LEVEL_RENAME,
        renameLine.getName()
      );
    }
  }

  /**
   * Only the duplicate-entity check always runs; the name checks depend on the level's uniqueness
   * flags, and a level with neither flag set accepts any new member name.
   */
  private void validateRenameMember(OlapPerspectiveRenames renames, OlapPerspectiveRenameDefinitionLine renameLine, OlapMember member) {
    if (renames.getName(member) != null) {
      throw new OlapEvaluationException(
        createErrorLocation(renameLine),
        OlapErrorCode.PERSPECTIVE_DUPLICATED_MEMBER_RENAME,
        renameLine.getEntityMdx()
      );
    }
    // When names must be unique across the level, the new name is compared with other member
    // renames in the same level and with the level's existing members.
    OlapLevel level = member.getLevel();
    if (level.checkNamesUniqueInLevel()) {
      if (renames.containsMemberName(level, renameLine.getName())) {
        throw new OlapEvaluationException(
          createErrorLocation(renameLine),
          OlapErrorCode.PERSPECTIVE_MULTIPLE_MEMBER_RENAME_LEVEL,
          renameLine.getName()
        );
      }
      if (level.lookupMemberByName(renameLine.getName()) != null) {
        throw new OlapEvaluationException(
          createErrorLocation(renameLine),
          OlapErrorCode.PERSPECTIVE_EXISTING_MEMBER_RENAME_LEVEL,
          renameLine.getName()
        );
      }
    }
    // The second condition makes this block exclusive with the level-wide one, so names only
    // checked per parent are compared with sibling renames and, case-insensitively, with the
    // parent's existing children.
    if (level.checkNameUniqueInParent() && !level.checkNamesUniqueInLevel()) {
      OlapMember memberParent = member.getParent();
      // A member with no parent skips the per-parent checks entirely.
      if (memberParent != null) {
        if (renames.containsMemberName(memberParent, renameLine.getName())) {
          throw new OlapEvaluationException(
            createErrorLocation(renameLine),
            OlapErrorCode.PERSPECTIVE_MULTIPLE_MEMBER_RENAME_PARENT,
            renameLine.getName()
          );
        }
        if (memberParent.lookupChildByNameIgnoreCase(renameLine.getName()) != null) {
          throw new OlapEvaluationException(
            createErrorLocation(renameLine),
            OlapErrorCode.PERSPECTIVE_EXISTING_MEMBER_RENAME_PARENT,
            renameLine.getName()
          );
        }
      }
    }
  }

  /**
   * Without a first token the location falls back to the text "rename", hash "?" and -1 for both
   * offsets and the line number.
   */
  private OlapErrorLocation createErrorLocation(OlapPerspectiveRenameDefinitionLine renameLine) {
    CdMdxToken firstToken = renameLine.getFirstToken();
    String mdx = firstToken == null ? "rename" : firstToken.getMdx();
    String mdxHash = firstToken == null ? "?" : firstToken.getMdxHash();
    int from = firstToken == null ? -1 : firstToken.getStartOffset();
    int to = firstToken == null ? -1 : firstToken.getEndOffset();
    int lineNumber = firstToken == null ? -1 : firstToken.getLineNumber();
    return new OlapInstrLocationRange(
      mdx,
      mdxHash,
      from,
      to,
      lineNumber
    );
  }

  /**
   * Always throws; the line number is taken from the token's location and is -1 when the line has
   * no first token.
   */
  private void throwInvalidEntityType(OlapPerspectiveDefinitionLine line, OlapNonScalarAbstractEntity mdxEntity) throws MdxParserException {
    CdMdxToken firstToken = line.getFirstToken();
    int lineNumber = firstToken == null ? -1 : firstToken.getLocation().lineNumber();
    throw new MdxParserException(
      firstToken,
      CdMdxErrorCode.PARSE_PERSPECTIVE_INVALID_TYPE,
      mdxEntity.getFriendlyTypeName(),
      lineNumber,
      mdxEntity.toMdxString(null, true, 100)
    );
  }
}
