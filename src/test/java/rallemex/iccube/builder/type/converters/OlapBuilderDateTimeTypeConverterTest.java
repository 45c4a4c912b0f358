/*
 * Checks how the date-time converter turns text into a JDBC timestamp for a partition key, and
 * that a null value is rejected.
 */
package rallemex.iccube.builder.type.converters;

import rallemex.iccube.builder.errors.OlapBuilderInputTypeConversionErrorException;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OlapBuilderDateTimeTypeConverterTest {

    @Test
    void partitionKeyKeepsTheTimePart() {
        final OlapBuilderDateTimeTypeConverter converter = new OlapBuilderDateTimeTypeConverter();
        // A full date-time keeps its hours, minutes and seconds; a date alone becomes midnight of
        // that day.
        assertEquals(Timestamp.valueOf("2020-01-31 12:34:56"), converter.toJdbcForPartitionKey("2020-01-31T12:34:56.000"));
        assertEquals(Timestamp.valueOf("2020-01-31 00:00:00"), converter.toJdbcForPartitionKey("2020-01-31"));
    }

    @Test
    void nullIsAConversionError() {
        final OlapBuilderDateTimeTypeConverter converter = new OlapBuilderDateTimeTypeConverter();
        // A null input throws the conversion error rather than yielding null.
        assertThrows(OlapBuilderInputTypeConversionErrorException.class, () -> converter.toJavaNativeValue("col", null));
    }
}
