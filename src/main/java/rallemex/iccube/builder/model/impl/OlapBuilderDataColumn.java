/*
 * Holds one column definition. JAXB reads and writes its descriptive fields as XML attributes,
 * while its runtime state is transient and never persisted: the solver clean-up flag, the index
 * and the JDBC index. Static factories build typed columns and find a column by name.
 * duplicateForView copies the persisted description under a possibly new name. updateFrom merges
 * the type of a freshly discovered column and records any change in a refresh status.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.status.OlapBuilderDataColumnRefreshStatus;
import rallemex.iccube.builder.model.status.OlapBuilderRefreshStatusKind;
import rallemex.iccube.builder.model.validation.OlapBuilderDataColumnValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.type.OlapBuilderColumnDecorationType;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * JAXB model of a table or view column. Two columns are equal when they have the same name, so
 * discovered columns repeated under one name collapse into one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OlapBuilderDataColumn implements IOlapBuilderDataColumnDef {

    /**
     * Marker for a column not chosen yet (e.g. a level created empty in the UX).
     */
    public static final OlapBuilderDataColumn EMPTY = new OlapBuilderDataColumn();

    /**
     * The name is the column identity: equals, hashCode, isLinkedTo and getContextVisualId all
     * depend on it alone.
     */
    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute(required = true)
    private OlapBuilderInputType type;

    /**
     * Type name as the table reports it, kept apart from the input type; updateFrom overwrites it
     * every time.
     */
    @XmlAttribute(required = false)
    private String tableType;

    @XmlAttribute(required = false)
    @Nullable
    private String nullObjectAsString;

    @XmlAttribute(required = false)
    @Nullable
    private OlapBuilderColumnDecorationType decorationType;

    /**
     * Defaults to true, so a column read from XML without this attribute counts as selected.
     */
    @XmlAttribute(required = false)
    private boolean selected = true;

    @XmlAttribute(name = "array", required = false)
    private boolean isArray;

    @XmlTransient
    private boolean cleanUpBySolver;

    /**
     * -1 means no position has been assigned yet; both indexes start at -1 on each new instance,
     * including copies made by duplicateForView.
     */
    @XmlTransient
    private int index = -1;

    @XmlTransient
    private int jdbcIndex = -1;

    /**
     * For JAXB.
     */
    public OlapBuilderDataColumn() {
    }

    /**
     * Leaves nullObjectAsString and decorationType null, selected true and isArray false.
     */
    public OlapBuilderDataColumn(OlapBuilderInputType type, String tableType, String name) {
        this.type = type;
        this.tableType = tableType;
        this.name = name;
    }

    public OlapBuilderDataColumn(OlapBuilderInputType type, String tableType, String name, @Nullable String nullObjectAsString) {
        this(type, tableType, name);
        this.nullObjectAsString = nullObjectAsString;
    }

    /**
     * A bare null third-to-last argument is ambiguous between this and the String overload, so a
     * caller passing null must cast it.
     */
    public OlapBuilderDataColumn(OlapBuilderInputType type, String tableType, String name, @Nullable OlapBuilderColumnDecorationType decorationType) {
        this(type, tableType, name);
        this.decorationType = decorationType;
    }

    public OlapBuilderDataColumn(OlapBuilderInputType type, String tableType, String name, boolean isArray) {
        this(type, tableType, name);
        this.isArray = isArray;
    }

    /**
     * Delegates to the isArray constructor first, then replaces the default selected value.
     */
    public OlapBuilderDataColumn(OlapBuilderInputType type, String tableType, String name, boolean selected, boolean isArray) {
        this(type, tableType, name, isArray);
        this.selected = selected;
    }

    public static OlapBuilderDataColumn createStringColumn(String name) {
        // The table type is set to the input type's own name, so both fields describe the same
        // type.
        return new OlapBuilderDataColumn(OlapBuilderInputType.STRING, OlapBuilderInputType.STRING.getName(), name);
    }

    public static List<IOlapBuilderDataColumnDef> createStringColumns(String... names) {
        // Keeps the argument order; an empty argument list gives an empty list.
        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>(names.length);
        for (String name : names) {
            columns.add(createStringColumn(name));
        }
        return columns;
    }

    public static OlapBuilderDataColumn createDateColumn(String name) {
        return new OlapBuilderDataColumn(OlapBuilderInputType.DATE, OlapBuilderInputType.DATE.getName(), name);
    }

    public static OlapBuilderDataColumn createDoubleColumn(String name) {
        return new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, OlapBuilderInputType.DOUBLE.getName(), name);
    }

    /**
     * Column of the given name, or null when the name is null or not found.
     */
    @Nullable
    public static IOlapBuilderDataColumnDef lookupColumn(@Nullable List<IOlapBuilderDataColumnDef> columns, @Nullable String name) {
        if (columns == null || name == null) {
            return null;
        }
        for (IOlapBuilderDataColumnDef column : columns) {
            // Skips null entries and returns the first match, so with duplicate names the earliest
            // column wins.
            if (column != null && name.equals(column.getName())) {
                return column;
            }
        }
        return null;
    }

    @Override
    public IOlapBuilderDataColumnDef setupForEmptyModel() {
        // A column needs no preparation for an empty model, so it returns itself.
        return this;
    }

    @Override
    public IOlapBuilderDataColumnDef duplicateForView(@Nullable String newName) {
        // Copies only the persisted description. selected goes back to true, while
        // cleanUpBySolver, index and jdbcIndex return to their defaults, so the view column starts
        // unplaced.
        OlapBuilderDataColumn column = new OlapBuilderDataColumn(type, tableType, newName != null ? newName : name);
        column.nullObjectAsString = nullObjectAsString;
        column.decorationType = decorationType;
        column.isArray = isArray;
        return column;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTableType() {
        return tableType;
    }

    @Override
    public OlapBuilderInputType getType() {
        return type;
    }

    @Override
    @Nullable
    public OlapBuilderColumnDecorationType getDecorationType() {
        return decorationType;
    }

    @Override
    @Nullable
    public String getNullObjectAsString() {
        return nullObjectAsString;
    }

    /**
     * Throws OlapBuilderInputTypeConversionErrorException when the null value does not fit the type.
     */
    @Override
    @Nullable
    public Comparable getNullObject() {
        if (nullObjectAsString == null) {
            return null;
        }
        // Converted from the string form on each call, using the column type and name.
        return type.toJavaNativeValue(name, nullObjectAsString);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isForTableSelect() {
        // For example, selected true with cleanUpBySolver true gives false: the solver's mark
        // overrides the user's selection.
        return selected && !cleanUpBySolver;
    }

    @Override
    public void setCleanUpBySolver(boolean cleanUpBySolver) {
        this.cleanUpBySolver = cleanUpBySolver;
    }

    @Override
    public boolean isLinkedTo(IOlapBuilderDataColumnDef columnDef) {
        // Matches by exact, case-sensitive name only; a column without a name links to nothing.
        return name != null && name.equals(columnDef.getName());
    }

    @Override
    public void updateFrom(IOlapBuilderDataColumnDef other, OlapBuilderDataColumnRefreshStatus refreshStatus) {
        // Only a different type records the old and new type names (null when absent) and marks
        // the status UPDATED. An unchanged type leaves the status untouched.
        if (type != other.getType()) {
            refreshStatus.setTypeFrom(type != null ? type.name() : null);
            refreshStatus.setTypeTo(other.getType() != null ? other.getType().name() : null);
            refreshStatus.setStatus(OlapBuilderRefreshStatusKind.UPDATED);
            this.type = other.getType();
        }
        // Copied even when the input type already matched.
        this.tableType = other.getTableType();
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void setIsArray() {
        // Only ever sets the flag; no method here clears it after construction.
        this.isArray = true;
    }

    @Override
    public boolean isArray() {
        return isArray;
    }

    @Override
    public int getJdbcIndex() {
        return jdbcIndex;
    }

    @Override
    public void setJdbcIndex(int idx) {
        this.jdbcIndex = idx;
    }

    @Override
    public String getContextVisualId() {
        return name;
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderDataTableDef<?>, IOlapBuilderDataColumnDef> getValidator() {
        // A new validator on each call.
        return new OlapBuilderDataColumnValidator();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OlapBuilderDataColumn)) {
            return false;
        }
        // Only the name counts, so type, selection and the other fields play no part. Instances of
        // other IOlapBuilderDataColumnDef classes never match.
        return Objects.equals(name, ((OlapBuilderDataColumn) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name + "[" + type + "]";
    }
}
