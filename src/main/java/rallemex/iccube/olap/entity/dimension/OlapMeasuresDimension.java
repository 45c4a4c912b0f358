/*
 * Models the single Measures dimension, which the constructor gives one flat hierarchy with one
 * level, taking unique level indexes from the schema's counter. Its measures are the level's
 * stored members followed by user-defined measures from the cube's calculated member manager.
 * Because of that, setupCube must be called before getMeasureMembers or any lookup built on it.
 * Lookups scan that combined list by case-insensitive name. The unique name is fixed to [Measures]
 * whatever the naming context.
 */
package rallemex.iccube.olap.entity.dimension;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderMeasureDef;
import rallemex.iccube.collection.OlapIterator;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.cube.OlapRegularCube;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.hierarchy.OlapFlatHierarchy;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMeasureMember;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapUserMeasureMember;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperties;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapMeasuresDimension extends OlapDimension {

  public static final String UNAME = "[Measures]";

  public static final String NAME = "Measures";

  public static final String HIERARCHY_NAME = "Measures";

  public static final String LEVEL_NAME = "MeasuresLevel";

  /**
   * Stays null until setupCube runs, and getMeasureMembers dereferences it.
   */
  private OlapCube cube;

  public OlapMeasuresDimension(
      OlapSchema schema,
      IOlapFactListFactory listFactory,
      int dimensionIndex,
      int tupleDimensionalityIndex) {
    super(null, schema, listFactory, dimensionIndex, false, NAME, false);
    OlapFlatHierarchy hierarchy =
        addHierarchy(
            new OlapFlatHierarchy(
                this,
                tupleDimensionalityIndex,
                HIERARCHY_NAME,
                null,
                true,
                false,
                LEVEL_NAME));
    List<OlapLevel> levels = hierarchy.getLevels();
    // Each level of the new hierarchy takes the next schema-wide index, advancing the counter so
    // no other level reuses it.
    for (OlapLevel level : levels) {
      int index = schema.getNextLevelIndexAndIncrement();
      level.setUniqueIndex(index);
    }
  }

  @Override
  public OlapCube getCube() {
    return cube;
  }

  public void setupCube(OlapRegularCube cube) {
    this.cube = cube;
  }

  @Override
  public boolean isMeasures() {
    return true;
  }

  public OlapHierarchy getHierarchy() {
    return getBaseHierarchy();
  }

  public OlapLevel getLevel() {
    // The cast holds only while the measure hierarchy is flat, which validateConsistency checks.
    OlapFlatHierarchy hierarchy = (OlapFlatHierarchy) getMeasureHierarchy();
    return hierarchy.getLevel();
  }

  @Nullable
  public OlapMeasureMember unfilteredLookupMeasureByKey(
      OlapNameContext nameContext, IOlapBuilderMeasureDef key) {
    // A null filter asks for all measures, stored and user-defined. The scan is linear, only the
    // key's name is compared, and the first case-insensitive match wins.
    List<OlapMeasureMember> measures = getMeasureMembers(null);
    int size = measures.size();
    for (int ii = 0; ii < size; ii++) {
      OlapMeasureMember measure = measures.get(ii);
      if (OlapCaseInsensitiveName.equals(measure.getName(nameContext), key.getName())) {
        return measure;
      }
    }
    return null;
  }

  @Nullable
  public OlapMeasureMember unfilteredLookupMeasureByName(
      OlapNameContext nameContext, String name) {
    List<OlapMeasureMember> measures = getMeasureMembers(null);
    for (OlapMeasureMember measure : measures) {
      if (OlapCaseInsensitiveName.equals(measure.getName(nameContext), name)) {
        return measure;
      }
    }
    return null;
  }

  public void setCellProperties(
      OlapNameContext nameContext,
      String name,
      OlapCellProperties cellProperties) {
    // An unknown name is silently ignored and no properties are set.
    OlapMeasureMember measure = unfilteredLookupMeasureByName(nameContext, name);
    if (measure != null) {
      measure.setCellProperties(cellProperties);
    }
  }

  @Override
  public void validateConsistency(OlapBuilderErrorManager errorManager) {
    // Requires exactly one hierarchy, and it must be flat or getLevel's cast would fail; these
    // checks run before the inherited ones.
    if (getHierarchyCount() != 1) {
      throw new CdProgrammingException("[Measures] dimension" + " inconsistency : multiple hierarchies.");
    }
    OlapHierarchy hierarchy = getMeasureHierarchy();
    if (!(hierarchy instanceof OlapFlatHierarchy)) {
      throw new CdProgrammingException("[Measures] dimension"
          + " inconsistency : not a expected 'flat' hierarchy ["
          + hierarchy.getClass().getSimpleName()
          + "].");
    }
    super.validateConsistency(errorManager);
  }

  public OlapMeasureMember getDefaultMeasure(@Nullable OlapMemberFilter tupleFilter) {
    return (OlapMeasureMember) getMeasureHierarchy().getNonNullDefaultMember(tupleFilter);
  }

  public List<OlapMeasureMember> getMeasureMembers(@Nullable OlapMemberFilter tupleFilter) {
    List<OlapMeasureMember> measures = new ArrayList<>();
    OlapIterator<OlapMember> memberIterator = getLevel().getMembers(tupleFilter).getIterator(false);
    // The iterator is reset before reading, and next returns null once the members are exhausted.
    memberIterator.reset();
    OlapMember member;
    while ((member = memberIterator.next()) != null) {
      measures.add((OlapMeasureMember) member);
    }

    // User-defined measures are appended after the level's members, so a name lookup finds a
    // stored measure first when names collide.
    OlapCalculatedMemberManager manager = cube.getCalcMemberManager();
    List<OlapUserMeasureMember> userDefinedMeasures = manager.lookupUserMeasures(tupleFilter);
    measures.addAll(userDefinedMeasures);

    return measures;
  }

  @Override
  public boolean excludeDimensionName() {
    return true;
  }

  @Override
  public String getUniqueName(OlapNameContext nameContext) {
    // The naming context is ignored, and every context gets the same name.
    return UNAME;
  }
}
