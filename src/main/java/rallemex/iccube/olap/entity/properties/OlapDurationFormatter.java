/*
 * Formats a cell value as a duration string using a pattern fixed when the formatter is built. A
 * null cell yields the inherited error result and an MDX null yields the inherited null result. A
 * numeric value is read as a long and handed to a CdPeriodFormatter. Any other scalar falls back
 * to its plain string image.
 */
package rallemex.iccube.olap.entity.properties;

import rallemex.common.utils.CdPeriodFormatter;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapDurationFormatter extends OlapFormatter {

    /**
     * Same word that appears as the first argument in the image produced by asStringImage.
     */
    public static final String NAME = "duration";

    private final String pattern;
    private final CdPeriodFormatter formatter;

    public OlapDurationFormatter(final Locale locale, final String pattern) {
        this.pattern = pattern;
        // The period formatter is built once per instance and reused for every cell.
        formatter = new CdPeriodFormatter(pattern);
    }

    public static OlapDurationFormatter create(final Locale locale, final String pattern) {
        return new OlapDurationFormatter(locale, pattern);
    }

    @Override
    public String asStringImage() {
        // For example, a pattern of "hh:mm" gives "formatter(duration,hh:mm)".
        return "formatter(duration," + pattern + ")";
    }

    @Override
    public OlapStringEntity format(final GFCellPropertyEvalContext context, @Nullable final OlapScalarEntity cellValue) {
        if (cellValue == null) {
            return asDefaultError();
        }
        if  (cellValue.isMdxNull()) {
            return asDefaultNull();
        }

        if (cellValue instanceof OlapNumericEntity value) {
            // Decimal values keep only what longValue returns, so the formatter always receives a
            // whole number.
            final long duration = value.longValue();
            final String formatted = formatter.format(duration);
            return new OlapStringEntity<>(formatted);
        }
        return asNonFormatted(cellValue);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final OlapDurationFormatter that = (OlapDurationFormatter) o;
        // Only the pattern takes part in equality, so two formatters with the same pattern but
        // different locales compare equal.
        return pattern.equals(that.pattern);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, which also compares only the pattern.
        return pattern.hashCode();
    }
}
