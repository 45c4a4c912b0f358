/*
 * Converts between tables and a line-based text script that describes dimensions, hierarchies,
 * levels, properties, time dimensions and measures. flatScript writes such a script from a table's
 * selected columns. getWizardModel parses a script back into builder definitions, keeping the
 * current table, measure group, dimension, hierarchy and level as context so that each line
 * attaches to what came before it. Parsing goes line by line and wraps any per-line
 * RuntimeException with the line index, then checks that dimensions have hierarchies and that
 * non-time-wizard hierarchies have levels. Time dimensions are assembled by buildDimension from
 * lists of level types.
 */
package rallemex.iccube.builder2.cruncher;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.iccube.builder.model.impl.OlapBuilderMeasure;
import rallemex.iccube.builder.model.impl.OlapBuilderProperty;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchyLevel;
import rallemex.iccube.builder.ux.meta.common.model.UxSchemaInfoReadI;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapLevelType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class UxCruncherSchemaScriptParser {
    /**
     * Comment block placed at the top of each generated script; every line starts with "#", so the
     * parser skips it.
     */
    final static String HEADER = "# Text version (still beta)  \n" +
            "# Format :   [Type] - name [;options separated by ;]\n" +
            "# Format :   [D|H|L|P] - name [; name column name][; key column name]\n" +
            "# TABLE - Table Name                            # optional, selects the table that will apply from this line\n" +
            "# D  - dimension name\n" +
            "# H  - hierarchy name                           # the first one is the default hierarchy\n" +
            "# AL - all level name  ; all level member name  # optional\n" +
            "# L  - level name  ; name column; key column\n" +
            "# P  - property name  ; column\n" +
            "# TD - time dimension name  ; column - nullable ; default hierarchy levels; no default hierarchies levels    # levels is a list of level type : Y HY Q M D DY DM for Year, HalfYear, Quarter, Month, Day, DayOfMonth, Day of Quarter\n" +
            "\n" +
            "# MG - measure group name  [; cube type]       #  if no cube, the first one will be taken or created\n" +
            "# M  - measure name  ; column ; aggregation type [; FORMAT_STRING]\n" +
            "\n";
    /**
     * All-level line emitted under each generated hierarchy: level "All Level" with member "All".
     */
    final static String ALL_LEVEL = "AL - All Level ; All";

    /**
     * Each string column becomes a dimension with one hierarchy, an all level and a single level
     * that uses the column for both name and key. With addDoubleAsMeasures, float/double columns
     * become SUM measures. For a string column "city" the script gets " D - X", "  H - X", the all
     * level and "    L - X ; city ; city", where X is mdxName("city"). The indentation is only for
     * reading, since the parser trims each line.
     */
    public static String flatScript(IOlapBuilderTabularDataDef table, boolean addDoubleAsMeasures) {
        StringBuilder script = new StringBuilder(HEADER);
        table.getSelectedColumns().stream().filter(c -> c.getType().isString())
                .forEach(c -> {
                    String name = UxCruncherHelper.mdxName(c.getName());
                    script.append(" D - ").append(name).append("\n");
                    script.append("  H - ").append(name).append("\n");
                    script.append("    " + ALL_LEVEL).append("\n");
                    script.append("    L - ").append(name).append(" ; ").append(c.getName()).append(" ; ").append(c.getName()).append("\n");
                });

        // Measures are collected separately so that the MG line, named after the table, is written
        // only when at least one measure exists. Without that line the M lines would have no group
        // and parsing would fail.
        StringBuilder measures = new StringBuilder();
        if (addDoubleAsMeasures) {
            table.getSelectedColumns().stream().filter(c -> c.getType().isFloatDouble())
                    .forEach(c -> {
                        String name = UxCruncherHelper.mdxName(c.getName());
                        measures.append("  M - ").append(name).append("; ").append(c.getName()).append(" ; SUM \n");
                    });
        }
        if (measures.length() != 0) {
            script.append(" MG - ").append(table.getName()).append("\n");
            script.append(measures);
        }
        // Columns not used above are listed as "#" lines, so they show in the script but the
        // parser ignores them.
        table.getSelectedColumns().stream()
                .filter(c -> !c.getType().isString() && (!addDoubleAsMeasures || !c.getType().isFloatDouble()))
                .forEach(c -> script.append(" # ").append(c.getName()).append("\n"));

        return script.toString();
    }

    /**
     * Lines that are blank, start with "#", or contain no "-" are skipped, and unknown types fall
     * through the switch with no effect. The tableId argument is the starting table, and each
     * TABLE line replaces it. Returns dimensions and measure groups in script order.
     */
    public static List<IOlapBuilderNamedDef> getWizardModel(CdBabylonService babylon, UxSchemaInfoReadI schemaInfoR, String tableId, String macro) {
        // Group 1 is the type before the first "-", group 2 is the name up to ";", and groups 3 to
        // 5 are up to three ";"-separated options. The type group is reluctant, so a name that
        // contains "-" keeps it and the split stays at the first "-".
        String pattern = "(.*?)-([^;]+)(?:(?:[;])([^;]+))?(?:(?:[;])([^;]+))?(?:(?:[;])([^;]+))?";

        Pattern linePattern = Pattern.compile(pattern);

        String[] lines = macro.split("\n");
        OlapBuilderFacts fact = null;
        OlapBuilderMultiLevelDimension dim = null;
        OlapBuilderMultiLevelHierarchy hier = null;
        OlapBuilderHierarchyLevel lev = null;
        int lineNumber;
        List<IOlapBuilderNamedDef> dimensions = new ArrayList<>();
        for (lineNumber = 0; lineNumber < lines.length; lineNumber++) {
            String line = lines[lineNumber].trim();
            try {
                if (CdStringUtils.isNotNullAndNotBlank(line) && !line.startsWith("#")) {
                    Matcher m = linePattern.matcher(line);
                    if (m.find()) {
                        String type = m.group(1).trim();
                        String name = m.group(2).trim();
                        // Both checks throw inside the try, so a missing type or name is reported
                        // with the line index.
                        checkExists(line, type, "type");
                        checkExists(line, name, "name");
                        String group3 = m.group(3);

                        switch (type) {
                            // Clears every context, so a following H, L, P or M line must first
                            // open a new D or MG on the table looked up by name.
                            case "TABLE":
                                fact = null;
                                dim = null;
                                hier = null;
                                lev = null;
                                tableId = schemaInfoR.getTableOrViewUUID(name);
                                break;
                            // The optional third field is the cube name; the facts are bound to
                            // whichever table is current at this point.
                            case "MG":
                                dim = null;
                                hier = null;
                                lev = null;
                                fact = new OlapBuilderFacts();
                                fact.setMeasureGroupName(name);
                                fact.setCubeName(group3 == null ? null : group3.trim());
                                fact.setDataTableId(tableId);
                                dimensions.add(fact);
                                break;
                            // Fields are column (3), aggregation (4) and an optional format string
                            // (5). The aggregation is upper-cased before valueOf, so "sum" works,
                            // and an unknown name throws and becomes a line error. Because dim,
                            // hier and lev are reset, a P line after an M line fails.
                            case "M":
                                dim = null;
                                hier = null;
                                lev = null;
                                // a measure group must be defined before its measures
                                checkNotNull(fact, "Measure Group");
                                checkNotNull(m.group(4), "Aggregation Type");
                                String aggr = m.group(4).trim().toUpperCase();
                                String formatString = m.group(5);
                                IOlapBuilderDataColumnDef measCol = getExistingColumnRef(schemaInfoR, tableId, group3);
                                OlapAggregationType aggType = OlapAggregationType.valueOf(aggr);
                                // The format text is wrapped as given; for example, "0.00" gives
                                // FORMAT_STRING='0.00'.
                                OlapBuilderMeasure measure = new OlapBuilderMeasure(name, aggType, measCol, formatString == null ? null : "FORMAT_STRING='" + formatString + "'");
                                fact.addMeasure(measure);
                                break;
                            // The header writes this as "TD", and "T" is matched as well. Option
                            // 4 is dereferenced without a null check, so a missing main-levels
                            // option ends up as a line error.
                            case "TD":
                            case "T":
                                fact = null;
                                dim = null;
                                hier = null;
                                lev = null;
                                // The column is optional; when it is blank, the time dimension
                                // gets no column and no table.
                                IOlapBuilderDataColumnDef tCol = CdStringUtils.isNullOrBlank(group3) ? null : getExistingColumnRef(schemaInfoR, tableId, group3);
                                String mainH = m.group(4).trim();
                                String secH = m.group(5);
                                dimensions.add(addTimeDimension(babylon, name, tableId, tCol, mainH, secH));
                                break;
                            // Because fact is reset, measure lines after a D line need a fresh MG
                            // line.
                            case "D":
                                fact = null;
                                hier = null;
                                lev = null;
                                dim = new OlapBuilderMultiLevelDimension();
                                dim.setName(name);
                                dim.setDataTableId(tableId);
                                dimensions.add(dim);
                                break;
                            // Leaves fact untouched but needs a dimension. The first hierarchy
                            // added to a dimension becomes its default, and every hierarchy gets
                            // an all level even without an AL line.
                            case "H":
                                checkNotNull(dim, "dimension", "H");
                                lev = null;
                                hier = new OlapBuilderMultiLevelHierarchy();
                                hier.setName(name);
                                hier.setHasAllLevel(true);
                                if (dim.getHierarchies().isEmpty()) {
                                    hier.setDefault(true);
                                }
                                dim.addHierarchy(hier);
                                break;
                            // Renames the current hierarchy's all level (name field) and all
                            // member (third field); the member is required.
                            case "AL":
                                checkNotNull(dim, "dimension", "AL");
                                checkNotNull(hier, "hierarchy", "AL");
                                checkNotNull(group3, "allmember (3)");
                                lev = null;
                                String allM = group3.trim();
                                hier.setAllLevelName(name);
                                hier.setAllMemberName(allM);
                                hier.setHasAllLevel(true);
                                break;
                            // The name column is field 3 and the key column is field 4. A named
                            // column that the table lacks throws in getExistingColumnRef, and an
                            // absent one is caught by checkExists. The new level becomes the
                            // target for later P lines.
                            case "L":
                                checkNotNull(hier, "hierarchy", "L");
                                IOlapBuilderDataColumnDef lNameC = getExistingColumnRef(schemaInfoR, tableId, group3);
                                IOlapBuilderDataColumnDef lKeyC = getExistingColumnRef(schemaInfoR, tableId, m.group(4));
                                checkExists(line, lNameC, "key");
                                checkExists(line, lKeyC, "name");
                                lev = new OlapBuilderHierarchyLevel(name, null, lNameC, lKeyC);
                                hier.addLevel(lev);
                                break;
                            // Attaches to the most recent level, which stays current across
                            // further P and L lines until an H, AL, M, D, MG, TD or TABLE line
                            // clears it.
                            case "P":
                                checkNotNull(lev, "level", "P");
                                IOlapBuilderDataColumnDef pCol = getExistingColumnRef(schemaInfoR, tableId, group3);
                                checkExists(line, pCol, "key");
                                OlapBuilderProperty prop = new OlapBuilderProperty(name, pCol);
                                lev.addProperty(prop);
                                break;
                        }
                    }

                }
            } catch (RuntimeException ex) {
                throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.UNEXPECTED_ERROR, "Error at line " + lineNumber + " : " + ex.getMessage());
            }
        }

        // Validation runs only after every line is parsed, so a dimension may get its hierarchies
        // from later lines. It rejects a dimension with no hierarchy and a non-time-wizard
        // hierarchy with no levels.
        for (IOlapBuilderNamedDef persObject : dimensions) {
            if (persObject instanceof IOlapBuilderDimensionDef) {
                IOlapBuilderDimensionDef<?> dimension = (IOlapBuilderDimensionDef<?>) persObject;
                List<? extends IOlapBuilderHierarchyDef> hierarchies = dimension.getHierarchies();
                if (hierarchies.isEmpty()) {
                    throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "dimension '" + dimension.getName() + " has no hierarchies");
                }
                for (IOlapBuilderHierarchyDef hierarchy : hierarchies) {
                    if (hierarchy.getLevels().isEmpty() && !hierarchy.isTimeWizard()) {
                        throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "hierarchy '" + dimension.getName() + "." + hierarchy.getName() + "' has no levels");
                    }
                }
            }
        }
        return dimensions;
    }

    /**
     * Both overloads throw a plain RuntimeException, so the parsing loop can attach the line
     * index.
     */
    private static void checkNotNull(Object value, String tagName) {
        if (value == null) {
            throw new RuntimeException(tagName + " is null");
        }
    }

    private static void checkNotNull(Object value, String dimName, String line) {
        if (value == null) {
            throw new RuntimeException(dimName + " is null, should be defined before a " + line);
        }
    }

    /**
     * The level lists are space-separated type codes such as "Y Q M", and any parse failure is
     * rethrown with a time-level message. The column reference and table id are set only when a
     * column was given.
     */
    private static IOlapBuilderDimensionDef addTimeDimension(CdBabylonService babylonService, String name, String tableId, @Nullable IOlapBuilderDataColumnDef nameC, String mainH, @Nullable String secH) {
        List<OlapLevelType> mainLevels;
        List<OlapLevelType> secLevels;
        try {
            mainLevels = OlapLevelType.parseList(mainH, " ");
            secLevels = OlapLevelType.parseList(secH, " ");
        } catch (RuntimeException ex) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "Could not parse time level " + ex.getMessage());
        }

        OlapBuilderTimeWizardDimension time = new OlapBuilderTimeWizardDimension();
        time.setName(name);
        if (nameC != null) {
            time.setTimeWizardColumnRef(OlapBuilderDataColumnRef.asRef(nameC));
            time.setDataTableId_(tableId);
        }
        buildDimension(babylonService, time, mainLevels, secLevels);
        return time;
    }

    /**
     * Returns null for an absent name, so each caller decides whether the field is optional. A
     * given name is trimmed and must exist in the table, otherwise this throws.
     */
    @Nullable
    private static IOlapBuilderDataColumnDef getExistingColumnRef(UxSchemaInfoReadI schemaInfoR, String dataTableId, String columnName) {
        if (columnName == null) {
            return null;
        }
        columnName = columnName.trim();
        IOlapBuilderDataColumnDef col = schemaInfoR.getColumnDef(dataTableId, columnName);
        if (col == null) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.UNEXPECTED_ERROR, "Could not find column with name '" + columnName + "'");
        }
        return col;
    }

    /**
     * Overload for resolved columns: null means the field was absent from the line.
     */
    private static void checkExists(String line, IOlapBuilderDataColumnDef colDef, String tag) {
        if (colDef == null) {
            throw new RuntimeException("missing '" + tag + "' in line -> " + line);
        }
    }

    /**
     * Overload for the parsed type and name: null or blank text fails.
     */
    private static void checkExists(String line, String type, String tag) {
        if (CdStringUtils.isNullOrBlank(type)) {
            throw new RuntimeException("missing '" + tag + "' in line -> " + line);
        }
    }

    /**
     * Sorts both lists in place by enum declaration order, so the level order in the script does
     * not matter ("M Y" and "Y M" build the same hierarchy). The lists passed in must therefore be
     * mutable.
     */
    public static void buildDimension(CdBabylonService babylonService, OlapBuilderTimeWizardDimension timeDim, List<OlapLevelType> mainTypes, List<OlapLevelType> secTypes) {
        mainTypes.sort(Comparator.comparing(Enum::ordinal));
        secTypes.sort(Comparator.comparing(Enum::ordinal));

        // default Hierarchy
        timeDim.setIndexingByRange(true);
        // The default hierarchy is named after the dimension and gets one level per main type,
        // with level names from the translation service.
        OlapBuilderTimeWizardHierarchy baseHierarcy = new OlapBuilderTimeWizardHierarchy();
        baseHierarcy.setName(timeDim.getName());
        baseHierarcy.setDefault(true);
        baseHierarcy.setHasAllLevel(true);
        mainTypes.forEach(type -> baseHierarcy.addLevel(new OlapBuilderTimeWizardHierarchyLevel(babylonService.translate(type), type)));
        timeDim.addHierarchy(baseHierarcy);

        // Each secondary type gets its own single-level hierarchy with relative keys. It is named
        // after the translated time division when the type has one, otherwise after the translated
        // type.
        secTypes.forEach(type -> {
            String timeDivisionName = type.getTimeDivisionName();
            String n;
            if (timeDivisionName == null) {
                n = babylonService.translate(type);
            } else {
                n = babylonService.translate(timeDivisionName);
            }

            OlapBuilderTimeWizardHierarchy hierarchy = new OlapBuilderTimeWizardHierarchy(n);
            hierarchy.setHasAllLevel(true);
            OlapBuilderTimeWizardHierarchyLevel timeLevel = new OlapBuilderTimeWizardHierarchyLevel(babylonService.translate(type), type);
            timeLevel.setUseRelativeKey(true);
            hierarchy.addLevel(timeLevel);
            timeDim.addHierarchy(hierarchy);
        });

    }

}
