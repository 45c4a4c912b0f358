/*
 * Checks that the list from CdLanguageIdentifierHelper.parse matches CdLanguageIdentifier one to
 * one and in the same order. For each entry it compares the name rebuilt from the escaped language
 * and country names, and then the position, language code and country code.
 */
package rallemex.common.locale;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CdLanguageIdentifierHelperTest {

    @Test
    void parsedIdentifiersMatchTheEnum() throws IOException {
        final List<CdLanguageIdentifierHelper.LanguageIdentifier> parsed = CdLanguageIdentifierHelper.parse();
        final CdLanguageIdentifier[] ids = CdLanguageIdentifier.values();
        assertEquals(ids.length, parsed.size());
        for (int i = 0; i < ids.length; i++) {
            final CdLanguageIdentifierHelper.LanguageIdentifier p = parsed.get(i);
            // Neutral, UserDefault and SystemDefault have no country part in their name.
            final String name = p.escapedLanguageName() + (ids[i].name().contains("_") ? "_" + p.escapedCountryName() : "");
            assertEquals(ids[i].name(), name);
            // The rebuilt name is the assertion message, so a failure names the entry.
            assertEquals(ids[i].getPosition(), p.code, name);
            assertEquals(ids[i].getLanguageCode(), p.languageCode, name);
            assertEquals(ids[i].getCountryCode(), p.countryCode, name);
        }
    }
}
