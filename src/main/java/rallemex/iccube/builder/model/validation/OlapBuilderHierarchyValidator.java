/*
 * Validates a hierarchy definition against its owning dimension, recording each problem as an
 * error code on a validation context and carrying on, so one pass can report several faults.
 * doValidate runs the checks in a fixed order: hierarchy, All-member and All-level names,
 * range-indexing rules, default member syntax, levels, then Excel timeline support. validateLevels
 * also changes the model: it migrates the first level's uniqueness flag, and it throws when a
 * dimension has no data view. validateFactLink is a separate entry point that checks a fact link
 * against the default hierarchy and reports through an error manager rather than the context.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.CdMdxNameValidator;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.builders.facts.OlapBuilderBaseFactBuilder;
import rallemex.iccube.builder.model.builders.hierarchy.OlapBuilderBaseParentChildHierarchyBuilder;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderExcelTimeLineSupport;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.enums.OlapMemberOrderByType;
import rallemex.iccube.mdx.parser.MdxParserIdentifierHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ICCube Hierarchy : Validation.
 * <p>
 */
public class OlapBuilderHierarchyValidator
                extends OlapBuilderValidator<IOlapBuilderDimensionDef, IOlapBuilderHierarchyDef> {

    /**
     * Shared instance whose doValidate is empty, so the hierarchy checks in this class are skipped
     * whenever validation goes through doValidate on it.
     */
    public static final OlapBuilderHierarchyValidator NOP2 = new OlapBuilderHierarchyValidator() {
        @Override
        protected void doValidate(
                        OlapBuilderValidationContext context,
                        IOlapBuilderDimensionDef _base,
                        IOlapBuilderHierarchyDef _value) {
        }
    };

    /**
     * Joins column names with commas and no spaces, e.g. columns a and b give "a,b"; an empty list
     * gives an empty string, and the length test keeps a comma from leading the text.
     */
    private static String asNakedString(List<IOlapBuilderDataColumnDef> keys) {
        final StringBuilder available = new StringBuilder();
        for (IOlapBuilderDataColumnDef key : keys) {
            if (available.length() > 0) {
                available.append(",");
            }
            available.append(key.getName());
        }
        return available.toString();
    }

    /**
     * Each check adds errors without returning, so a hierarchy with a bad name and no levels gets
     * both errors; the dimension may be null, which skips the range and data view checks.
     */
    @Override
    protected void doValidate(
                    OlapBuilderValidationContext context,
                    IOlapBuilderDimensionDef dimension,
                    IOlapBuilderHierarchyDef hierarchy) {

        if (!CdMdxNameValidator.isValidHierarchyName(hierarchy.getName())) {
            context.addError(
                            OlapBuilderErrorCode.HIERARCHY_NAME_INVALID,
                            getNullableString(hierarchy.getName()));
        }
        // The All member and All level names are only checked when the hierarchy declares an All
        // level, since they are unused otherwise.
        if (hierarchy.hasAll()) {
            final String allMemberName = hierarchy.getAllMemberName();
            if (!CdMdxNameValidator.isValidAllMemberName(allMemberName)) {
                context.addError(
                                OlapBuilderErrorCode.ALL_MEMBER_NAME_INVALID,
                                allMemberName);
            }
            final String allLevelName = hierarchy.getAllLevelName();
            if (!CdMdxNameValidator.isValidAllLevelName(allLevelName)) {
                context.addError(
                                OlapBuilderErrorCode.ALL_LEVEL_NAME_INVALID,
                                allLevelName);
            }
        }

        // Range rules apply only when the dimension indexes facts and does so by range; the null
        // test comes first because the dimension may be absent.
        if (dimension != null && dimension.isFactIndexing() && dimension.isIndexingByRange()) {
            validateIsIndexingByRange(context, hierarchy);
        }

        validateDefaultMember(context, hierarchy);

        validateLevels(context, dimension, hierarchy);

        validateExcelTimeLine(context, dimension, hierarchy);
    }

    private void validateDefaultMember(
                    OlapBuilderValidationContext context,
                    IOlapBuilderHierarchyDef hierarchy) {

        final String defaultMemberName = hierarchy.getDefaultMemberName();
        // A null or empty default member means none is set, so nothing is parsed.
        if (defaultMemberName != null && !defaultMemberName.isEmpty()) {
            // Only the identifier syntax is checked; the parsed result is discarded, so a
            // well-formed name of a member that does not exist still passes.
            try {
                //
                // TODO: Should we validate our identifier ? Or in upper level : DimensionValidator
                //
                MdxParserIdentifierHelper.parseIdentifierX(defaultMemberName, "default member");
            } catch (CdMdxException ex) {
                context.addError(
                                OlapBuilderErrorCode.HIERARCHY_DEFAULT_MEMBER_PARSE_ERROR,
                                defaultMemberName,
                                hierarchy.getName(),
                                ex.getError());
            }
        }
    }

    /**
     * Ranged indexing needs every level ordered by key, each with exactly one key column, all of
     * the same type; every offending level is reported and no test stops early.
     */
    protected void validateIsIndexingByRange(OlapBuilderValidationContext context, IOlapBuilderHierarchyDef hierarchy) {
        final List<IOlapBuilderHierarchyLevelDef> levels = hierarchy.getLevels();

        // Test 1 : order by members by key
        //
        for (IOlapBuilderHierarchyLevelDef level : levels) {
            if (level.getOrderMembersByType() != OlapMemberOrderByType.BY_KEY) {
                context.addError(
                                OlapBuilderErrorCode.RANGED_DIMENSION_IMPLIES_LEVEL_ORDER_BY_KEY,
                                level.getName());
            }
        }

        // Test 2 : unique key
        //
        IOlapBuilderDataColumnDef firstKey = null;
        // The first level with a single key becomes the type reference; e.g. if level 1 has a date
        // key and level 3 an integer key, level 3 is reported with both type names.
        for (IOlapBuilderHierarchyLevelDef level : levels) {
            final List<IOlapBuilderDataColumnDef> keys = level.getKeyColumns();
            if (keys.size() != 1) {
                context.addError(
                                OlapBuilderErrorCode.RANGED_DIMENSION_IMPLIES_LEVEL_WITH_SIMPLE_KEY,
                                level.getName());
                // A level without exactly one key is skipped here so it never becomes the
                // reference nor gets a second error for its type.
                continue;
            }
            final IOlapBuilderDataColumnDef key = keys.get(0);
            if (firstKey == null) {
                firstKey = key;
            } else if (firstKey.getType() != key.getType()) {
                context.addError(
                                OlapBuilderErrorCode.RANGED_DIMENSION_LEVELS_SHOULD_HAVE_SAME_KEY_TYPE,
                                level.getName(),
                                firstKey.getType().getName(),
                                key.getType().getName());
            }
        }
    }

    /**
     * With no levels only HIERARCHY_NO_LEVEL is reported and the column and name checks are not
     * run.
     */
    protected void validateLevels(
                    OlapBuilderValidationContext context,
                    IOlapBuilderDimensionDef dimension,
                    IOlapBuilderHierarchyDef hierarchy) {
        final List<IOlapBuilderHierarchyLevelDef> levels = hierarchy.getLevels();

        if (levels.isEmpty()) {
            context.addError(OlapBuilderErrorCode.HIERARCHY_NO_LEVEL, hierarchy.getName());
        } else {
            final IOlapBuilderHierarchyLevelDef firstLevel = levels.get(0);
            // Validation rewrites the first level in place, so the model can differ after this
            // call even when no error is found.
            if (firstLevel.isNameUniqueInParent()) {
                // IFrameworkDeprecated : migrate old config
                firstLevel.setNameUniqueInLevel();
            }

            //
            // Check for multiple reference of the same column in levels(keys)
            //
            if (dimension != null) {
                final IOlapBuilderTabularDataDef dataView = dimension.getDataView();
                if (dataView == null) {
                    // Should not happen, we are already in error case for dimension
                    throw new RuntimeException("!");
                }
                final List<IOlapBuilderDataColumnDef> dimensionColumns = dataView.getSelectedColumns();
                // The dimension's selected columns are handed over so level keys can be checked
                // against them; this step is skipped when the dimension is null.
                validateChildren(context, hierarchy, levels, dimensionColumns);
            }

            //
            // Check unique names for level names
            //
            validateUniqueNames(context, levels, OlapBuilderErrorCode.LEVEL_NAME_DUPLICATED);
        }
    }

    /**
     * Expands a level name pattern into names for depths 0 to 19 and reports the first name that
     * repeats, then stops, so at most one error is added; a null expansion means nothing is
     * checked.
     */
    protected void validatePatternLevelName(
                    OlapBuilderValidationContext context,
                    String levelNamePattern) {

        final String[] levelNames = OlapBuilderBaseParentChildHierarchyBuilder.buildLevelNames(levelNamePattern);
        if (levelNames != null) {
            // Check uniqness for all possible pattern levels
            final Set<String> names = new HashSet<>();
            for (int i = 0; i < 20; i++) {
                final String levelName = OlapBuilderBaseParentChildHierarchyBuilder.getLevelName(levelNames, levelNamePattern, i);
                if (!names.add(levelName)) {
                    context.addError(
                                    OlapBuilderErrorCode.LEVEL_NAME_PATTERN_NAME_INVALID,
                                    levelNamePattern,
                                    levelName);
                    break;
                }
            }
        }
    }

    /**
     * Checks run in order and each failure returns at once, so at most one error is added: the
     * dimension must be a time dimension, the hierarchy needs an All level, and it must have
     * exactly one DAY level keyed by one DATE column.
     */
    protected void validateExcelTimeLine(
                    OlapBuilderValidationContext context,
                    IOlapBuilderDimensionDef dimension,
                    IOlapBuilderHierarchyDef hierarchy) {

        final OlapBuilderExcelTimeLineSupport timeLineSupport = hierarchy.getExcelTimeLineSupport();
        if (timeLineSupport == null) {
            return;
        }
        // Dimension may be null here, so it is tested before its time flag is read.
        if (dimension != null && !dimension.isTimeDimension()) {
            context.addError(OlapBuilderErrorCode.HIERARCHY_TIME_LINE_NOT_TIME, hierarchy.getName());
            return;
        }
        // Users has to use ALL level, as it is used for inject empty days in the timeline
        if (!hierarchy.hasAll()) {
            context.addError(
                            OlapBuilderErrorCode.HIERARCHY_TIME_LINE_LEVELS_MISMATCH,
                            hierarchy.getName(),
                            " (missing ALL level)");
            return;
        }
        final List<IOlapBuilderHierarchyLevelDef> levels = hierarchy.getLevels();
        // A null level list is counted as zero, so the message reads "level count:0" instead of
        // failing.
        final int levelCount = levels != null ? levels.size() : 0;
        if (levelCount != 1) {
            context.addError(
                            OlapBuilderErrorCode.HIERARCHY_TIME_LINE_LEVELS_MISMATCH,
                            hierarchy.getName(),
                            " (level count:" + levelCount + ")");
            return;
        }
        final IOlapBuilderHierarchyLevelDef level0 = levels.get(0);
        final OlapLevelType levelType = level0.getLevelType();
        if (levelType != OlapLevelType.DAY) {
            context.addError(
                            OlapBuilderErrorCode.HIERARCHY_TIME_LINE_LEVELS_MISMATCH,
                            hierarchy.getName(),
                            " (level " + level0.getName() + " type:" + levelType + ")");
            return;
        }
        final List<IOlapBuilderDataColumnDef> keys = level0.getKeyColumns();
        // A null key list is treated as zero keys in the same way, giving "key count:0".
        final int keyCount = keys != null ? keys.size() : 0;
        if (keyCount != 1) {
            context.addError(
                            OlapBuilderErrorCode.HIERARCHY_TIME_LINE_LEVELS_MISMATCH,
                            hierarchy.getName(),
                            " (key count:" + keyCount + ")");
            return;
        }
        final IOlapBuilderDataColumnDef key0 = keys.get(0);
        final OlapBuilderInputType keyType = key0.getType();
        if (keyType != OlapBuilderInputType.DATE) {
            context.addError(
                            OlapBuilderErrorCode.HIERARCHY_TIME_LINE_LEVELS_MISMATCH,
                            hierarchy.getName(),
                            " (" + level0.getName() + " key type:" + keyType + ")");
        }
    }

    /**
     * Delegates only to the level-based fact link check.
     */
    public void validateFactLink(
                    OlapBuilderErrorManager errorManager,
                    IOlapBuilderDimensionDef dimension,
                    IOlapBuilderHierarchyDef defaultHierarchy,
                    IOlapBuilderDataViewLinksDef linksDef) {
        validateFactLinkWithLevels(errorManager, dimension, defaultHierarchy, linksDef);
    }

    /**
     * The link is accepted when getIndexingFactLevel finds a level; otherwise it passes only with
     * several from columns, one to column, and every from type equal to the to type, e.g. from (a
     * DATE, b DATE) to (c DATE). A single from column with no matching level fails.
     */
    protected void validateFactLinkWithLevels(
                    OlapBuilderErrorManager errorManager,
                    IOlapBuilderDimensionDef dimension,
                    IOlapBuilderHierarchyDef defaultHierarchy,
                    IOlapBuilderDataViewLinksDef linksDef) {

        final IOlapBuilderHierarchyLevelDef levelDef = OlapBuilderBaseFactBuilder.getIndexingFactLevel(defaultHierarchy, linksDef);
        boolean ok = true;
        if (levelDef == null) {
            if (linksDef.getFromColumns().size() > 1 && linksDef.getToColumns().size() == 1) {
                final IOlapBuilderDataColumnDef toCol = linksDef.getToColumns().get(0);
                for (final IOlapBuilderDataColumnDef columnRef : linksDef.getFromColumns()) {
                    if (!toCol.getType().equals(columnRef.getType())) {
                        ok = false;
                        break;
                    }
                }
            } else {
                ok = false;
            }
        }
        if (!ok) {
            addFactLinkError(errorManager, dimension, defaultHierarchy, linksDef);
        }
    }

    /**
     * Accepts the link only when isLinkedWithRef matches the hierarchy's fact indexing columns
     * with the link's from columns.
     */
    protected void validateFactLinkWithoutLevels(
                    OlapBuilderErrorManager errorManager,
                    IOlapBuilderDimensionDef dimension,
                    IOlapBuilderHierarchyDef defaultHierarchy,
                    IOlapBuilderDataViewLinksDef linksDef) {
        final List<OlapBuilderDataColumnRef> factIndexingColumns = defaultHierarchy.getAllFactIndexingColumns();
        final List<IOlapBuilderDataColumnDef> fromColumns = linksDef.getFromColumns();
        if (!OlapBuilderBaseFactBuilder.isLinkedWithRef(factIndexingColumns, fromColumns)) {
            addFactLinkError(errorManager, dimension, defaultHierarchy, linksDef);
        }
    }

    /**
     * The dimension must be non-null because its name is read; the message lists the link columns,
     * e.g. "(id)", and each level with its keys, e.g. "Year(y), Month(y,m)".
     */
    private void addFactLinkError(
                    OlapBuilderErrorManager errorManager, IOlapBuilderDimensionDef dimension,
                    IOlapBuilderHierarchyDef defaultHierarchy,
                    IOlapBuilderDataViewLinksDef linksDef) {
        final List<IOlapBuilderDataColumnDef> fkFromColumns = linksDef.getFromColumns();
        final String dimensionName = dimension.getName();
        final String dimensionKeys = "(" + asNakedString(fkFromColumns) + ")";

        // Show all levels of the current hierarchy with their key columns
        final String hierarchyName = defaultHierarchy.getName();
        final StringBuilder available = new StringBuilder();
        for (IOlapBuilderHierarchyLevelDef level : defaultHierarchy.getLevels()) {
            if (available.length() > 0) {
                available.append(", ");
            }
            available.append(level.getName()).append("(").append(asNakedString(level.getKeyColumns())).append(")");
        }
        errorManager.addError(
                        OlapBuilderErrorCode.FACT_LINK_TO_NO_MATCHING_LEVEL,
                        dimensionName,
                        dimensionKeys,
                        hierarchyName,
                        available);
    }
}
