/*
 * Derives level names for a parent-child hierarchy from a level name pattern. init splits the
 * pattern on commas into one name per depth, and getLevelNameForDepth then gives the name for a
 * depth and rejects a name that an existing level already uses. "$L" in a name is replaced with
 * the depth. A name that is reused past the end of the list, or a single pattern with no list,
 * gets the depth appended.
 */
package rallemex.iccube.builder.model.builders.hierarchy;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseParentChildHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.level.OlapLevel;

import org.jetbrains.annotations.Nullable;

import static rallemex.common.utils.CdStringUtils.isNullOrBlank;
import static rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy.VERY_DEFAULT_LEVEL_PATTERN_NAME;
import static java.lang.Math.min;

/**
 * Base parent-child hierarchy builder.
 */
public abstract class OlapBuilderBaseParentChildHierarchyBuilder<T extends IOlapBuilderBaseParentChildHierarchyDef> extends OlapBuilderHierarchyBuilder<T> {
    private static final String LEVEL_NUMBER_TAG = "$L";
    private static final String LEVEL_NAME_SEPARATOR = ",";
    private              String[] levelNames;

    public OlapBuilderBaseParentChildHierarchyBuilder(OlapBuilderContext context,
                                                      OlapDimension olapDimension,
                                                      T hierarchyDef) {
        super(context, olapDimension, hierarchyDef);
    }

    @Override
    public void init(IOlapBuilderHierarchyDef defaultHierarchy) {
        String levelName = ((IOlapBuilderBaseParentChildHierarchyDef) hierarchyDef).getLevelNamePattern();
        // Split before super.init, so the per-depth names are already in place while the
        // superclass initialises.
        levelNames = buildLevelNames(levelName);
        super.init(defaultHierarchy);
    }

    /**
     * The duplicate check runs only once olapHierarchy exists. If any of its levels already has
     * the generated name, LEVEL_PATTERN_DUPLICATED_LEVEL is thrown.
     */
    protected String getLevelNameForDepth(int levelPosition) {
        String levelName = getLevelName(levelNames, ((IOlapBuilderBaseParentChildHierarchyDef) hierarchyDef).getLevelNamePattern(), levelPosition);
        if(olapHierarchy != null) {
            for (OlapLevel olapLevel : olapHierarchy.getLevels()) {
                if (olapLevel.getName(nameContext).equals(levelName)) {
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.LEVEL_PATTERN_DUPLICATED_LEVEL, ((IOlapBuilderBaseParentChildHierarchyDef) hierarchyDef).getLevelNamePattern(), levelName, olapHierarchy.getName(nameContext));
                }
            }
        }
        return levelName;
    }

    @Nullable
    public static String[] buildLevelNames(String levelName) {
        if (isNullOrBlank(levelName) || (levelName == null) || !levelName.contains(LEVEL_NAME_SEPARATOR)) {
            return null;
        } else {
            return levelName.split(LEVEL_NAME_SEPARATOR);
        }
    }

    /**
     * With names ["Region","City"], position 0 gives "Region", 1 gives "City", and 3 reuses the
     * last name with the depth appended, giving "City3". The pattern "Level $L" at position 2
     * gives "Level 2", a plain pattern "Node" at 0 gives "Node0", and a blank name gives
     * VERY_DEFAULT_LEVEL_PATTERN_NAME followed by the position.
     */
    public static String getLevelName(String[] levelNames, String levelNamePattern, int levelPosition) {
        boolean addPosition2Name = true;
        String actualName;
        if (levelNames != null) {
            actualName = levelNames[min(levelPosition, levelNames.length - 1)];
            addPosition2Name = (levelPosition >= levelNames.length);
        } else {
            actualName = levelNamePattern;
        }
        if (isNullOrBlank(actualName)) {
            return VERY_DEFAULT_LEVEL_PATTERN_NAME + levelPosition;
        } else {
            if (actualName.contains(LEVEL_NUMBER_TAG)) {
                return actualName.replace(LEVEL_NUMBER_TAG, Integer.toString(levelPosition));
            } else {
                return actualName + (addPosition2Name ? levelPosition : "");
            }
        }
    }
}
