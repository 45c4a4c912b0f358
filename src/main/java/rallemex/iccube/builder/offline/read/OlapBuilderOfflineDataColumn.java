/*
 * Represents a column definition stored in the header of a legacy offline table file. `restore`
 * reads a name, a table type, an input-type name, an optional null-replacement string and a
 * primary-key flag, in the same order that `save` writes them. The row reader restores one of
 * these per header column. It uses the column's name to fill its position map and the column's
 * type to decide whether date-time values are read as dates. `isArray` returns false, and eleven
 * of the other interface methods throw `CdDoNotCallMeProgrammingException`.
 */
package rallemex.iccube.builder.offline.read;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.status.OlapBuilderDataColumnRefreshStatus;
import rallemex.iccube.builder.model.validation.OlapBuilderDataColumnValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.type.OlapBuilderColumnDecorationType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.validation.OlapValidator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Used to read ol' model.
public class OlapBuilderOfflineDataColumn implements IOlapBuilderDataColumnDef {

    private final @NotNull String name;
    private final @NotNull String    tableType;
    /**
     * The type is held as the enum constant's name and is turned back into the enum on every
     * `getType` call.
     */
    private final @NotNull String    olapBuilderInputTypeName;
    /**
     * Null means the column has no null replacement. On disk this is marked by a boolean flag
     * rather than by a sentinel string.
     */
    private final @Nullable String    nullObjectAsString;
    private final boolean            primaryKey;

    public OlapBuilderOfflineDataColumn(@NotNull String name, @NotNull String tableType, @NotNull String olapBuilderInputTypeName, @Nullable String nullObjectAsString, boolean primaryKey) {
        this.name = name;
        this.tableType = tableType;
        this.olapBuilderInputTypeName = olapBuilderInputTypeName;
        this.nullObjectAsString = nullObjectAsString;
        this.primaryKey = primaryKey;
    }

    @Override
    public IOlapBuilderDataColumnDef setupForEmptyModel() {
        // The column holds nothing that an empty model would reset, so the same instance is
        // returned.
        return this;
    }

    @Override
    public IOlapBuilderDataColumnDef duplicateForView(String newName) {
        // A restored legacy column cannot be turned into a view column; any such call fails at
        // once.
        throw new RuntimeException("internal error: inconsistent (old) offline column usage");
    }

    @Override
    public @NotNull String getName() {
        return name;
    }

    @Override
    public @NotNull String getTableType() {
        return tableType;
    }

    @Override
    public @NotNull OlapBuilderInputType getType() {
        // The stored name must match an `OlapBuilderInputType` constant exactly. For example,
        // "DATE" yields `DATE`, while a name with no matching constant makes `valueOf` throw
        // `IllegalArgumentException`.
        return OlapBuilderInputType.valueOf(olapBuilderInputTypeName);
    }

    @Override
    public @Nullable OlapBuilderColumnDecorationType getDecorationType() {
        // Legacy offline columns carry no decoration.
        return null;
    }

    @Override
    public @Nullable String getNullObjectAsString() {
        return nullObjectAsString;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    @Override
    public @NotNull String getContextVisualId() {
        // The column's name doubles as its visual id in validation messages.
        return getName();
    }

    @Override
    public @NotNull OlapValidator<OlapBuilderValidationContext, IOlapBuilderDataTableDef<?>, IOlapBuilderDataColumnDef> getValidator() {
        // A fresh validator is built on each call; nothing is cached.
        return new OlapBuilderDataColumnValidator();
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(tableType);
        out.writeUTF(olapBuilderInputTypeName);
        // The flag is true when the value is absent, and the string follows only when it is false.
        // A column with no null replacement is written as three UTF strings, `true`, then the
        // primary-key boolean.
        out.writeBoolean(nullObjectAsString == null);
        if (nullObjectAsString != null)
            out.writeUTF(nullObjectAsString);
        out.writeBoolean(primaryKey);
    }

    /**
     * The reads mirror `save` field for field. Reading from a stream written in any other order
     * misaligns every later field and column.
     */
    public static OlapBuilderOfflineDataColumn restore(DataInputStream in) throws IOException {
        String name = in.readUTF();
        String tableType = in.readUTF();
        String olapBuilderInputTypeName = in.readUTF();
        boolean isNullObjectAsStringNull = in.readBoolean();
        // The replacement string is read only when the flag says it was written, which keeps the
        // stream aligned for the primary-key boolean that follows.
        String nullObjectAsString = isNullObjectAsStringNull ? null : in.readUTF();
        boolean primaryKey = in.readBoolean();
        return new OlapBuilderOfflineDataColumn(name, tableType, olapBuilderInputTypeName, nullObjectAsString, primaryKey);
    }

    @Override
    public boolean isSelected() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public void setSelected(boolean selected) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean isForTableSelect() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public void setCleanUpBySolver(boolean cleanUpBySolver) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public Comparable getNullObject() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public boolean isLinkedTo(IOlapBuilderDataColumnDef columnDef) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public void updateFrom(IOlapBuilderDataColumnDef other, OlapBuilderDataColumnRefreshStatus refreshStatus) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public int getIndex() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public void setIsArray() {
        // Unlike the neighbouring methods, this throws `CdShouldNotBeHereProgrammingException`,
        // consistent with `isArray` always answering false.
        throw new CdShouldNotBeHereProgrammingException();
    }

    @Override
    public boolean isArray() {
        return false;
    }

    @Override
    public void setIndex(int index) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public int getJdbcIndex() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public void setJdbcIndex(int idx) {
        throw new CdDoNotCallMeProgrammingException();
    }
}
