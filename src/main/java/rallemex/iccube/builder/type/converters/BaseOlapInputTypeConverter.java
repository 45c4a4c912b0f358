/*
 * Turns raw input values into one Java type fixed by a subclass. toScalarEntity converts through
 * toJavaNativeValue and wraps the result with OlapScalarEntityFactory.create. toJavaNativeValue
 * delegates to the subclass hook and rewraps any IllegalArgumentException as the builder's
 * conversion error.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;
import rallemex.iccube.builder.type.IOlapBuilderInputTypeConverter;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.OlapScalarEntityFactory;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

/**
 * Base for converters whose target type is fixed at construction; the constructor is protected so
 * only subclasses supply it.
 */
public abstract class BaseOlapInputTypeConverter<T extends Comparable> implements IOlapBuilderInputTypeConverter<T> {
    private final Class<T> type;

    protected BaseOlapInputTypeConverter(Class<T> type) {
        this.type = type;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityVectorFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        // Vector columns are refused by default, and the error reports an empty input value. The
        // Double, Float and Integer converters override this.
        throw new OlapBuilderInputTypeConversionErrorException(id.toStringForError(), this, "");
    }

    @Override
    public final OlapScalarEntity toScalarEntity(Object inputValue) {
        // A standalone value has no column, so errors raised from here report "n/a" as the column
        // name.
        var typedValue = toJavaNativeValue("n/a", inputValue);
        return OlapScalarEntityFactory.create(typedValue);
    }

    @Override
    public final T toJavaNativeValue(String columnName, Object inputValue) {
        try {
            return toJavaNativeValueInternally(columnName, inputValue);
        } catch (IllegalArgumentException ex) {
            throw new OlapBuilderInputTypeConversionErrorException(columnName, this, inputValue, ex);
        }
    }

    protected abstract T toJavaNativeValueInternally(String columnName, Object inputValue);
}
