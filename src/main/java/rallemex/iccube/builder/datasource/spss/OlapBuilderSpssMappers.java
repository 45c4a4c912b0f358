/*
 * Turns the variables of an SPSS data file into mappers, each describing one table of a cube
 * schema: either a reference table of keys and labels for a dimension, or a measure. builder sorts
 * the variables into three kinds: name-prefix groups, coded single variables and plain numeric
 * values. It then turns each group into a single mapper, an option set or a list question.
 * dataTable wraps the dimension and measure lists into one fact-table mapper whose columns are
 * every dimension key followed by every measure. When loading, getRowForVariableRefData serves
 * reference rows by position, and getValueForDataRow reads the fact value from whatever case the
 * reader is currently on.
 */
package rallemex.iccube.builder.datasource.spss;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdPair;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.bedatadriven.spss.SpssDataFileReader;
import com.bedatadriven.spss.SpssVariable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"rawtypes"})
public abstract class OlapBuilderSpssMappers {
    // Fixed at construction; builder compares these names against group prefixes to detect
    // clashes, and the fact-table mapper uses them as column names.
    private final String tableName;
    
    protected OlapBuilderSpssMappers(String tableName) {
        this.tableName = tableName;
    }

    // Returns the dimension mappers sorted by rank and, separately, the measure mappers in file
    // order. Example with separator "_": Q1_a and Q1_b form group "Q1", Q2 with three value labels
    // becomes a single dimension, and AGE with no labels becomes measure "V:AGE".
    @NotNull
    public static CdPair<List<OlapBuilderSpssMappers>, List<OlapBuilderSpssMappers>> builder(SpssDataFileReader reader, OlapBuilderSpssMappersOptions options) {
        String variableSeparator = options.variableSeparator;
        
        List<SpssVariable> variables = reader.getVariables();
        List<OlapBuilderSpssMappers> ret = new ArrayList<>();
        List<OlapBuilderSpssMappers> meas = new ArrayList<>();
        Map<String, List<SpssVariable>> variablesQuestions = new HashMap<>();
        Set<String> tableNames = new HashSet<>();
        variables.forEach(spssVariable -> {
            // The grouping test comes first, so a variable whose name contains the separator is
            // grouped even when it has value labels. A null or blank separator turns grouping off.
            if (CdStringUtils.isNotNullAndNotBlank(variableSeparator) && spssVariable.getVariableName().contains(variableSeparator)) {
                // The separator is matched as plain text, so a separator such as "." or "|"
                // behaves like any other substring.
                String name = spssVariable.getVariableName();
                // The key is the text before the first occurrence of the separator, so "Q1_a_x"
                // with "_" goes into group "Q1".
                String groupKey = name.substring(0, name.indexOf(variableSeparator));
                variablesQuestions.computeIfAbsent(groupKey, s -> new ArrayList<>()).add(spssVariable);
            }
            else if (spssVariable.getValueLabels().size() > 1) {
                OlapBuilderSpssSingleMappers map = new OlapBuilderSpssSingleMappers(spssVariable);
                ret.add(map);
                tableNames.add(map.getTableName());
            }
            else {
                OlapBuilderSpssValue map = new OlapBuilderSpssValue(spssVariable);
                meas.add(map);
                tableNames.add(map.getTableName());
            }
        });
        
        // Runs after every ungrouped variable has registered its table name, so clashes with those
        // names are caught. HashMap order makes the order in which groups are handled unspecified,
        // but the sort below fixes the final order of ret.
        variablesQuestions.forEach((variableName, list) -> {
            // A group of one becomes a single mapper named by the full variable name, whatever its
            // label count, so it never becomes a measure.
            if (list.size() == 1) {
                OlapBuilderSpssSingleMappers map = new OlapBuilderSpssSingleMappers(list.get(0));
                ret.add(map);
                tableNames.add(map.getTableName());
            }
            else {
                // On a clash the first variable's index is prefixed. Example: single variable "Q1"
                // plus group Q1_a (index 5) and Q1_b gives table name "5::Q1".
                if (tableNames.contains(variableName)) {
                    variableName = list.get(0).getIndex() + "::" + variableName;
                }
                buildMultiple(options, ret, variableName, list);
                tableNames.add(variableName);
            }
        });
        
        // Every rank is the index of the mapper's first variable, so dimensions follow the order
        // of variables in the file.
        ret.sort(Comparator.comparingInt(OlapBuilderSpssMappers::getRank));
        return new CdPair<>(ret, meas);
    }

    // When every variable in the group has exactly one value label, each variable is read as one
    // tickable option and becomes a row of an option set. Otherwise the group becomes a list
    // question.
    private static void buildMultiple(OlapBuilderSpssMappersOptions options, List<OlapBuilderSpssMappers> mappers, String variableName, List<SpssVariable> list) {
        List<ArrayList<CdPair<Double, String>>> refTable = list.stream().map(OlapBuilderSpssMappers::asRefTable).collect(Collectors.toList());
        boolean isOption = refTable.stream().noneMatch(cdPairs -> cdPairs.size() != 1);
        if (isOption) {
            mappers.add(new OlapBuilderSpssOptions(variableName, list));
        }
        else {
            boolean sameRef = false;
            if (sameRef) {
                list.forEach(spssVariable -> mappers.add(new OlapBuilderSpssRelabledMappers(spssVariable, options.questionGroupLabelSeparator)));
            }
            else {
                mappers.add(new OlapBuilderSpssListQuestions(variableName, list));
            }
        }
    }
    
    // Uses the variable label when it is not blank, otherwise the variable name.
    protected static String getExistingVariableName(SpssVariable variable) {
        String variableLabel = variable.getVariableLabel();
        return CdStringUtils.isNotNullAndNotBlank(variableLabel) ? variableLabel : variable.getVariableName();
    }
    
    // Sort key for builder; the fact-table mapper returns -1.
    public abstract int getRank();
    public String getTableName() {
        return tableName;
    }
    
    // Used as the dimension's display name.
    public abstract String getDimensionName();

    // True when the fact value is an array of keys instead of one value; the fact-table mapper
    // copies this flag onto each key column.
    protected boolean isDataArray() {
        return false;
    }

    public abstract @Nullable String getDescription();

    // Number of rows the reference-table reader serves from getRowForVariableRefData.
    public abstract int size();


    // Example: labels {2.0: "No", 1.0: "Yes"} become [(1.0, Yes), (2.0, No)]. Reference-table row
    // numbers depend on this ascending-by-code order.
    @NotNull
    protected static ArrayList<CdPair<Double, String>> asRefTable(SpssVariable variable) {
        ArrayList<CdPair<Double, String>> table = new ArrayList<>();
        variable.getValueLabels().forEach((key, value) -> table.add(new CdPair<>(key, value)));
        table.sort(Comparator.comparingDouble(o -> o.fst));
        return table;
    }

    public abstract List<OlapBuilderDataColumn> getColumns();

    public int getIndex() {
        return 0;
    }

    // Reads from the reader's current case, so the caller must have advanced the reader to the
    // case first.
    public abstract @Nullable Comparable<?> getValueForDataRow(SpssDataFileReader reader);
    
    // Type of the key column this mapper contributes to the fact table.
    protected abstract OlapBuilderInputType getKeyType();

    // The returned row picks its value by the column definition's index, which must follow the
    // order of getColumns.
    public abstract IOlapBuilderTableRow getRowForVariableRefData(int rowNb);
    
    // The size is the number of cases, reported as the fact table's row count.
    public static OlapBuilderSpssMappers dataTable(List<OlapBuilderSpssMappers> tables, List<OlapBuilderSpssMappers> measureTables, String tableName, long size) {
        return new OlapBuilderSpssDataMappers(tableName, tables, measureTables, size);
    }


    // The defaults match the "Key" and "Description" columns that single mappers declare.
    public String getNameColumnName() {
        return "Description";
    }

    @Nullable
    public String getIntermediateLevelColumnName() {
        return null;
    }

    public String getKeyColumnName() {
        return "Key";
    }

    public abstract String getVariableName();

    // Only list questions return true; they are the only mappers that override addToMdxScript.
    public boolean hasAssociatedStats() {
        return false;
    }

    public void addToMdxScript(StringBuilder script, String hierName, String dimensionName) {
    
    }

    // Measures override this to use their label instead of the "V:" table name.
    public String getMeasureName() {
        return getTableName();
    }

    // Fact-table mapper: one row per case, one column per dimension and measure. Only the
    // description, size, column and key-column queries are supported; per-variable operations
    // throw CdShouldNotBeHereProgrammingException.
    private static class OlapBuilderSpssDataMappers extends OlapBuilderSpssMappers {
        private final List<OlapBuilderSpssMappers> keyTables;
        private final List<OlapBuilderSpssMappers> measureTables;
        private final int size;


        public OlapBuilderSpssDataMappers(String tableName, List<OlapBuilderSpssMappers> keyTables, List<OlapBuilderSpssMappers> measureTables, long size) {
            super(tableName);
            this.keyTables = keyTables;
            this.measureTables = measureTables;
            this.size = (int) size;
        }

        @Override
        public @Nullable String getDescription() {
            // Joins the dimension descriptions with commas; the measures are left out.
            return keyTables.stream().map(OlapBuilderSpssMappers::getDescription).collect(Collectors.joining(","));
        }

        @Override
        public String getDimensionName() {
            return getTableName();
        }

        @Override
        public String getVariableName() {
            throw new CdShouldNotBeHereProgrammingException();
        }

        @Override
        protected OlapBuilderInputType getKeyType() {
            throw new CdShouldNotBeHereProgrammingException();
        }

        @Override
        public int getRank() {
            return -1;
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public String getKeyColumnName() {
            // The first column is the first dimension's key column, named after that dimension's
            // table.
            return getColumns().get(0).getName();
        }

        @Override
        public List<OlapBuilderDataColumn> getColumns() {
            // Key columns are flagged true and carry each dimension's data-array flag; measure
            // columns follow. Every column is named after its mapper's table name, which is also
            // the name the data reader uses to look up the column's mapper.
            List<OlapBuilderDataColumn> keys = keyTables.stream()
                    .map(table -> new OlapBuilderDataColumn(table.getKeyType(), "Spss-Dim", table.getTableName(), true, table.isDataArray()))
                    .collect(Collectors.toList());
            List<OlapBuilderDataColumn> values = measureTables.stream()
                    .map(table -> new OlapBuilderDataColumn(table.getKeyType(), "Spss-Value", table.getTableName()))
                    .collect(Collectors.toList());
            return Stream.of(keys, values).flatMap(Collection::stream).collect(Collectors.toList());
        }

        @Override
        public @Nullable Comparable<?> getValueForDataRow(SpssDataFileReader reader) {
            throw new CdShouldNotBeHereProgrammingException();
        }

        @Override
        public IOlapBuilderTableRow getRowForVariableRefData(int rowNb) {
            throw new CdShouldNotBeHereProgrammingException();
        }
    }

    // Dimension for one coded variable: its reference table has one row per value label, and its
    // fact value is the raw numeric code, which matches the Key column.
    private static class OlapBuilderSpssSingleMappers extends OlapBuilderSpssMappers {
        private final SpssVariable variable;
        private final ArrayList<CdPair<Double, String>> table;

        public OlapBuilderSpssSingleMappers(SpssVariable variable) {
            super(variable.getVariableName());
            this.variable = variable;
            // The sorted label table is built once here and then serves both size and every row
            // lookup.
            table = asRefTable(variable);
        }

        @Override
        public String getVariableName() {
            return variable.getVariableName();
        }

        @Override
        public @Nullable String getDescription() {
            return getExistingVariableName(variable);
        }

        @Override
        public int getRank() {
            return variable.getIndex();
        }

        @Override
        public String getDimensionName() {
            return getExistingVariableName(variable);
        }

        @Override
        protected OlapBuilderInputType getKeyType() {
            return OlapBuilderInputType.DOUBLE;
        }

        @Override
        public List<OlapBuilderDataColumn> getColumns() {
            return Arrays.asList(
                    new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, "Spss-Double", "Key"),
                    new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "Spss-String", "Description")
            );
        }

        @Override
        public int size() {
            return table.size();
        }


        @Override
        public IOlapBuilderTableRow getRowForVariableRefData(int rowNb) {
            // Column 0 yields the numeric code, any other index yields the label.
            return columnDef -> columnDef.getIndex() == 0 ? table.get(rowNb).fst : table.get(rowNb).snd;
        }

        @Override
        public @Nullable Comparable<?> getValueForDataRow(SpssDataFileReader reader) {
            int index = variable.getIndex();
            // A system-missing value becomes null rather than a code.
            if (reader.isSystemMissing(index)) {
                return null;
            }
            return reader.getDoubleValue(index);
        }
    }

    // Dimension for a group whose variables do not each have exactly one label. Its reference
    // table joins every variable's label rows. The Question level holds the option part of each
    // variable label, and the Answer level holds the value label.
    private static class OlapBuilderSpssListQuestions extends OlapBuilderSpssMappers {
        private final String variableName;
        private final String description;
        private final List<SpssVariable> variables;
        private final List<ArrayList<CdPair<Double, String>>> refTables;
        /**
         * Maps a flat row number to (variable position, label position). Example: variable A with
         * 2 labels and B with 3 gives rows 0–1 as (0,0),(0,1) and rows 2–4 as (1,0),(1,1),(1,2),
         * so size is 5.
         */
        private final ArrayList<CdPair<Integer, Integer>> rowToVariable = new ArrayList<>();

        public OlapBuilderSpssListQuestions(String variableName,
                                            List<SpssVariable> variables) {
            super(variableName);
            this.variableName = variableName;
            // The description is the question part of the first variable's label only.
            description = getQuestion(variables.get(0));
            this.variables = variables;
            // detect refs
            refTables = variables.stream().map(OlapBuilderSpssMappers::asRefTable).collect(Collectors.toList());
            for (int variableNb = 0; variableNb < refTables.size(); variableNb++) {
                ArrayList<CdPair<Double, String>> refTable = refTables.get(variableNb);
                for (int refTableNb = 0; refTableNb < refTable.size(); refTableNb++) {
                    rowToVariable.add(new CdPair<>(variableNb, refTableNb));
                }
            }
        }

        @Override
        public @Nullable String getDescription() {
            return description;
        }

        @Override
        public String getVariableName() {
            return variableName;
        }

        @Override
        public String getDimensionName() {
            return description;
        }

        @Override
        public String getIntermediateLevelColumnName() {
            return "Question";
        }

        @Override
        public String getNameColumnName() {
            return "Answer";
        }

        @Override
        public String getKeyColumnName() {
            return "Key";
        }

        @Override
        public int getRank() {
            return variables.get(0).getIndex();
        }

        @Override
        public int size() {
            return rowToVariable.size();
        }
        
        @Override
        protected OlapBuilderInputType getKeyType() {
            return OlapBuilderInputType.STRING;
        }

        @Override
        public List<OlapBuilderDataColumn> getColumns() {
            return Arrays.asList(
                    new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "Spss-Key", "Key"),
                    new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "Spss-String", "Question"),
                    new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "Spss-String", "Answer")
            );
        }

        @Override
        public boolean hasAssociatedStats() {
            return true;
        }

        @Override
        public void addToMdxScript(StringBuilder script, String hierName, String dimensionName) {
            // Uses the first variable's labels alone. It appends one calculated member per label,
            // in code order, to the default level of the Stats hierarchy. Each member calls
            // StatsCalcFun with the current Stats member and the dimension's hierarchy.
            Map<Double, String> labels = variables.get(0).getValueLabels();
            List<CdPair<Double, String>> refTable = labels.keySet().stream().map(key -> new CdPair<>(key, labels.get(key))).sorted(Comparator.comparingDouble(o -> o.fst)).collect(Collectors.toList());
            script.append("\n\n");
            refTable.forEach(row -> {
                script.append(" CREATE MEMBER ")
                        .append("[Stats].[").append(hierName).append("].default.[")
                        .append(row.snd).append("] AS StatsCalcFun([Stats].[" + hierName + "].currentMember, [" + dimensionName + "].[" + hierName + "])\n");
            });
        }

        @Override
        public IOlapBuilderTableRow getRowForVariableRefData(int rowNb) {
            int variableNb = rowToVariable.get(rowNb).fst;
            int refTableNb = rowToVariable.get(rowNb).snd;
            SpssVariable variable = variables.get(variableNb);
            CdPair<Double, String> refLine = refTables.get(variableNb).get(refTableNb);

            return columnDef -> {
                if (columnDef.getIndex() == 0) {
                    // Builds the same "name::code" key as getValueForDataRow, so fact values join
                    // to this row.
                    return asKey(variable, refLine.fst);
                }
                else if (columnDef.getIndex() == 1) {
                    return getOption(variable);
                }
                return refLine.snd;
            };
        }

        /**
         * Example: label "Brand A - Which brands do you know?" gives option "Brand A" and question
         * "Which brands do you know?". A label without " - " is used whole for both, and with
         * several separators only the second piece is taken as the question.
         */
        private static String getOption(SpssVariable variable) {
            return getExistingVariableName(variable).split(" - ")[0];
        }

        private static String getQuestion(SpssVariable variable) {
            String[] split = getExistingVariableName(variable).split(" - ");
            return split.length > 1 ? split[1] : split[0];
        }

        @Override
        protected boolean isDataArray() {
            return true;
        }

        @Override
        public @Nullable Comparable<?> getValueForDataRow(SpssDataFileReader reader) {
            // Yields one key per variable that is not system-missing, in group order. When all are
            // missing the result is an empty array, not null.
            List<SpssVariable> notEmpty = variables.stream()
                    .filter(spssVariable -> !reader.isSystemMissing(spssVariable.getIndex()))
                    .collect(Collectors.toList());
            List<String> asValues = notEmpty.stream()
                    .map(spssVariable -> {
                        Double index = reader.getDoubleValue(spssVariable.getIndex());
                        return asKey(spssVariable, index);
                    })
                    .collect(Collectors.toList());
            return new CdComparableArray(asValues);
        }

        @NotNull
        private String asKey(SpssVariable variable, Double index) {
            // Double.toString formats the code, so variable Q1_a with code 1 gives "Q1_a::1.0".
            return variable.getVariableName() + "::" + index;
        }
    }

    // Dimension for a group whose variables each carry exactly one value label. There is one
    // reference row per variable, keyed by the variable name and described by the option part of
    // its label. The fact value lists the variables that have a value in the case.
    private static class OlapBuilderSpssOptions extends OlapBuilderSpssMappers {
        private final String description;
        private final List<SpssVariable> variables;

        public OlapBuilderSpssOptions(String variableName,
                                      List<SpssVariable> variables) {
            super(variableName);
            // The description is the question part of the first variable's label only.
            description = getQuestion(variables.get(0));
            this.variables = variables;
        }

        @Override
        public @Nullable String getDescription() {
            return description;
        }

        @Override
        public int getRank() {
            return variables.get(0).getIndex();
        }

        @Override
        public String getDimensionName() {
            return description;
        }

        @Override
        public String getVariableName() {
            return getTableName();
        }

        @Override
        public int size() {
            return variables.size();
        }

        @Override
        protected OlapBuilderInputType getKeyType() {
            return OlapBuilderInputType.STRING;
        }

        @Override
        public List<OlapBuilderDataColumn> getColumns() {
            return Arrays.asList(
                    new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "Spss-Key", "Key"),
                    new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "Spss-String", "Description")
            );
        }

        /**
         * Column 0 yields the variable name as key, any other index the option text.
         */
        @Override
        public IOlapBuilderTableRow getRowForVariableRefData(int rowNb) {
            SpssVariable variable = variables.get(rowNb);

            return columnDef -> {
                if (columnDef.getIndex() == 0) {
                    return variable.getVariableName();
                }
                return getOption(variable);
            };
        }

        private static String getOption(SpssVariable variable) {
            return getExistingVariableName(variable).split(" - ")[0];
        }

        private static String getQuestion(SpssVariable variable) {
            String[] split = getExistingVariableName(variable).split(" - ");
            return split.length > 1 ? split[1] : split[0];
        }

        @Override
        protected boolean isDataArray() {
            return true;
        }

        /**
         * Any value that is not system-missing counts as selected, whatever its code. With no such
         * variable the result is null instead of an empty array.
         */
        @Override
        public @Nullable Comparable<?> getValueForDataRow(SpssDataFileReader reader) {
            List<SpssVariable> notEmpty = variables.stream()
                    .filter(spssVariable -> !reader.isSystemMissing(spssVariable.getIndex()))
                    .collect(Collectors.toList());
            if (notEmpty.isEmpty()) {
                return null;
            }
            List<String> asValues = notEmpty.stream()
                    .map(SpssVariable::getVariableName)
                    .collect(Collectors.toList());
            return new CdComparableArray(asValues);
        }
    }


    // Measure for one numeric variable. Its table name is "V:" plus the variable name, e.g.
    // "V:AGE", while its measure name is the variable label. It has no reference table, so the
    // dimension and reference-row operations throw.
    private static class OlapBuilderSpssValue extends OlapBuilderSpssMappers {
        private final SpssVariable variable;
        
        public OlapBuilderSpssValue(SpssVariable variable) {
            super("V:" + variable.getVariableName());
            this.variable = variable;
        }

        @Override
        public String getMeasureName() {
            return getDescription();
        }

        @Override
        public String getKeyColumnName() {
            // The key column takes the table name, which is also the name of the measure column
            // the fact-table mapper builds for it.
            return getTableName();
        }

        @Override
        public String getDescription() {
            return getExistingVariableName(variable);
        }

        @Override
        public int getRank() {
            return variable.getIndex();
        }

        @Override
        public String getDimensionName() {
            throw new CdShouldNotBeHereProgrammingException();
        }

        @Override
        public String getVariableName() {
            return variable.getVariableName();
        }

        @Override
        protected OlapBuilderInputType getKeyType() {
            return OlapBuilderInputType.DOUBLE;
        }

        @Override
        public List<OlapBuilderDataColumn> getColumns() {
            throw new CdShouldNotBeHereProgrammingException();
        }

        @Override
        public int size() {
            throw new CdShouldNotBeHereProgrammingException();
        }

        @Override
        public IOlapBuilderTableRow getRowForVariableRefData(int rowNb) {
            throw new CdShouldNotBeHereProgrammingException();
        }

        @Override
        public @Nullable Comparable<?> getValueForDataRow(SpssDataFileReader reader) {
            // A system-missing value becomes null rather than a number.
            int index = variable.getIndex();
            if (reader.isSystemMissing(index)) {
                return null;
            }
            return reader.getDoubleValue(index);
        }
    }

    // Single mapper whose description is shortened at a label separator.
    private static class OlapBuilderSpssRelabledMappers extends OlapBuilderSpssSingleMappers {
        private final String questionGroupLabelSeparator;

        public OlapBuilderSpssRelabledMappers(SpssVariable variable, String questionGroupLabelSeparator) {
            super(variable);
            this.questionGroupLabelSeparator = questionGroupLabelSeparator;
        }

        @Override
        public @Nullable String getDescription() {
            String desc = super.getDescription();
            if (CdStringUtils.isNullOrBlank(questionGroupLabelSeparator)) {
                return desc;
            }
            // The separator is matched as plain text, and only the text before its first
            // occurrence is kept.
            int idx = desc.indexOf(questionGroupLabelSeparator);
            return idx < 0 ? desc : desc.substring(0, idx);
        }
    }

}
