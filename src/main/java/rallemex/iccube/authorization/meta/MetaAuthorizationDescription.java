/*
 * Holds what a meta authorization knows about one user: the user name, locale, template role name
 * and the role definition lines as a single string. A null lines value is stored as an empty
 * string.
 */
package rallemex.iccube.authorization.meta;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class MetaAuthorizationDescription {
    private final String userName;
    private final Locale locale;
    private final String templateRoleName;
    private final String lines;

    public MetaAuthorizationDescription(
            String userName,
            Locale locale,
            String templateRoleName,
            String lines) {
        this.userName = userName;
        this.locale = locale;
        this.templateRoleName = templateRoleName;
        // Null lines become empty, so MetaAuthorizationLines can split them without a null check.
        this.lines = lines == null ? "" : lines;
    }

    public boolean isAdmin() {
        // Only the exact, case-sensitive name "administrator" matches; a null template name gives
        // false.
        return "administrator".equals(templateRoleName);
    }

    public String getUserName() {
        return userName;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getTemplateRoleName() {
        return templateRoleName;
    }

    public String getLines() {
        return lines;
    }

    /**
     * Always null here, which makes MetaAuthorizationLines fall back to its sorted lines.
     */
    @Nullable
    public String getDataForFullRoleName() {
        return null;
    }
}
