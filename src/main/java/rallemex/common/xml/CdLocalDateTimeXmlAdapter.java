/*
 * Converts Joda LocalDateTime values to and from XML text, passing null through both ways.
 */
package rallemex.common.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

/**
 * ISO 8601 form, e.g. 2024-01-31T00:00:00.000.
 */
public class CdLocalDateTimeXmlAdapter extends XmlAdapter<String, LocalDateTime> {

    @Override
    @Nullable
    public LocalDateTime unmarshal(@Nullable String value) {
        // Surrounding whitespace is trimmed first, and a malformed value makes LocalDateTime.parse
        // throw.
        return value != null ? LocalDateTime.parse(value.trim()) : null;
    }

    @Override
    @Nullable
    public String marshal(@Nullable LocalDateTime value) {
        return value != null ? value.toString() : null;
    }
}
