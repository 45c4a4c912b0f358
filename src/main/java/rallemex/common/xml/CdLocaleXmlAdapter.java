package rallemex.common.xml;

import rallemex.common.utils.CdLocaleUtils;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The name of the locale as given by Locale.toString, e.g. "en_US"; an unknown name gives null.
 */
public class CdLocaleXmlAdapter extends XmlAdapter<String, Locale> {

    @Override
    @Nullable
    public Locale unmarshal(@Nullable String value) {
        // Trimmed before lookup. marshal writes Locale.toString, the form read back here, so
        // values round-trip.
        return value != null ? CdLocaleUtils.fromName(value.trim()) : null;
    }

    @Override
    @Nullable
    public String marshal(@Nullable Locale value) {
        return value != null ? value.toString() : null;
    }
}
