/*
 * Rejects every use of its values as column data. Creating a scalar or vector fact column,
 * converting a value and building a scalar entity all throw the conversion error, and
 * parseJavaNativeValue returns null for every text. Only partition keys pass through: the text as
 * is, and values by toString. It implements the interface directly, so the base class neither
 * types nor wraps anything here.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.iccube.builder.type.IOlapBuilderInputTypeConverter;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OlapBuilderDbUnsupportedTypeConverter implements IOlapBuilderInputTypeConverter<Comparable> {
    @Override
    public Class<Comparable> getType() {
        return Comparable.class;
    }

    @Override
    public Object toJdbcForPartitionKey(@NotNull String value) {
        return value;
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        // Any non-null value is accepted and shown by its own toString.
        var strValue = value.toString();
        return strValue;
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        // An empty input value is reported, since a column being created has no value yet.
        throw new OlapBuilderInputTypeConversionErrorException(id.toStringForError(), this, "");
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityVectorFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        throw new OlapBuilderInputTypeConversionErrorException(id.toStringForError(), this, "");
    }

    @Override
    public OlapScalarEntity toScalarEntity(Object inputValue) {
        // Uses the same "n/a" column placeholder as the base class's toScalarEntity.
        throw new OlapBuilderInputTypeConversionErrorException("n/a", this, inputValue);
    }

    @Override
    public Comparable toJavaNativeValue(String columnName, Object inputValue) {
        throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue);
    }

    @Override
    public @Nullable Comparable parseJavaNativeValue(@NotNull String inputValue) {
        return null;
    }
}
