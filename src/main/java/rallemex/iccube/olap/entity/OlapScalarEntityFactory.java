/*
 * Converts a plain Java value into the matching scalar entity by testing its runtime type in a
 * fixed order. Null becomes the shared empty entity; Integer, Long, Short, Float and Double become
 * numeric entities; String and comparable arrays become string entities; Joda local dates and
 * date-times become date entities; and Boolean goes through the boolean entity's value lookup. Any
 * other type, such as BigDecimal or Byte, is rejected with a programming exception that names its
 * class.
 */
package rallemex.iccube.olap.entity;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.entity.scalar.OlapBooleanEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public abstract class OlapScalarEntityFactory {

    public static OlapScalarEntity create( @Nullable final Object value ) {
        if (value == null) {
            // Null maps to the empty entity rather than to the MDX-null entity.
            return OlapEmptyEntity.INSTANCE;
        }
        if (value instanceof Integer) {
            return new OlapNumericEntity( ((Integer) value).intValue() );
        }
        if (value instanceof Long) {
            return new OlapNumericEntity( ((Long) value).longValue() );
        }
        if (value instanceof String) {
            return new OlapStringEntity<>( (String) value );
        }
        if (value instanceof LocalDate) {
            return new OlapDateEntity( (LocalDate) value );
        }
        if (value instanceof LocalDateTime) {
            return new OlapDateTimeEntity( (LocalDateTime) value );
        }
        if (value instanceof Short) {
            return new OlapNumericEntity( ((Short) value).shortValue() );
        }
        if (value instanceof Float) {
            return new OlapNumericEntity( ((Float) value).floatValue() );
        }
        if (value instanceof Double) {
            return new OlapNumericEntity( ((Double) value).doubleValue() );
        }
        if (value instanceof Boolean) {
            return OlapBooleanEntity.value( ((Boolean) value).booleanValue() );
        }
        if (value instanceof CdComparableArray) {
            // The array is reduced to its toString text, so the resulting entity carries that text
            // and not the individual element values.
            return new OlapStringEntity<>( value.toString() );
        }
        throw new CdProgrammingException( "Unsupported scalar entity conversion [" + value.getClass().getName() + "]" );
    }

}
