/*
 * Singleton translator with no bundles: each tag comes back as is, with any arguments appended in
 * brackets, and the locale is always English.
 */
package rallemex.common.babylon;

import java.io.Serializable;
import java.util.Locale;

public class CdLoggingBabylonService extends CdBabylonService {
    public static final CdLoggingBabylonService INSTANCE = new CdLoggingBabylonService();

    private CdLoggingBabylonService() {
        ;
    }

    @Override
    public Locale getLocale() {
        return Locale.ENGLISH;
    }

    @Override
    public String translate(final String tag, final Serializable... arguments) {
        return CdBabylonUtils.translateWithNoResourceBundle(tag, arguments);
    }
}
