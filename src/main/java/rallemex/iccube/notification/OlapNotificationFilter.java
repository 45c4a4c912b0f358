/*
 * Decides whether a notification passes a listener by matching its level name, type name and
 * Schema parameter against up to three regular expressions, all of which must match. A null or
 * blank expression applies no check for that part, so a filter built from three empty values
 * accepts everything. The patterns are compiled once in the constructor and reused by accepts; the
 * raw strings are kept only to describe the filter in log text.
 */
package rallemex.iccube.notification;

import rallemex.common.utils.CdStringUtils;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.Nullable;

public
class OlapNotificationFilter
{
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************

    //**********************************************************************************************
    // FIELDS
    //**********************************************************************************************

    @Nullable private final Pattern levelPattern;
    @Nullable private final String level;
    @Nullable private final Pattern typePattern;
    @Nullable private final String type;
    @Nullable private final Pattern schemaPattern;
    @Nullable private final String schema;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    public
    OlapNotificationFilter(@Nullable String level,
                           @Nullable String type,
                           @Nullable String schema)
        throws PatternSyntaxException
    {
        // Compiling here means an invalid expression fails when the filter is built rather than
        // when a notification is matched.
        this.levelPattern = !CdStringUtils.isNullOrBlank(level) ? Pattern.compile(level) : null;
        // Kept as given, so asLogInfo prints a non-null blank value even though no pattern was
        // compiled for it.
        this.level = level;

        this.typePattern = !CdStringUtils.isNullOrBlank(type) ? Pattern.compile(type) : null;
        this.type = type;

        this.schemaPattern = !CdStringUtils.isNullOrBlank(schema) ? Pattern.compile(schema) : null;
        this.schema = schema;
    }

    //**********************************************************************************************
    // GETTER
    //**********************************************************************************************

    //**********************************************************************************************
    // SETTER
    //**********************************************************************************************

    //**********************************************************************************************
    // OVERRIDES
    //**********************************************************************************************

    //**********************************************************************************************
    // SELF-VISIBLES
    //**********************************************************************************************

    public static
    String asLogInfo(@Nullable OlapNotificationFilter filter)
    {
        // A listener without a filter is described as accepting everything.
        if (filter == null) {
            return "accepting all notifications";
        }

        return filter.asLogInfo();
    }

    public
    String asLogInfo()
    {
        // Example: level ERROR and type SCHEMA_.* give accepting [level:ERROR] [type:SCHEMA_.*];
        // with no values set the text is accepting all notifications.
        String info = "accepting";

        if (this.level != null) {
            info += " [level:" + this.level + "]";
        }

        if (this.type != null) {
            info += " [type:" + this.type + "]";
        }

        if (this.schema != null) {
            info += " [schema :" + this.schema + "]";
        }

        if ((this.level == null) && (this.type == null) && (this.schema == null)) {
            return info + " all notifications";
        }

        return info;
    }

    public
    boolean accepts(OlapNotification notification)
    {
        if (this.levelPattern != null) {
            String notificationLevel = notification.getLevel().name();
            // matches tests the whole name, so ERR does not accept ERROR, while WARNING|ERROR
            // accepts both and rejects INFO.
            if (!this.levelPattern.matcher(notificationLevel).matches()) {
                return false;
            }
        }

        if (this.typePattern != null) {
            String notificationType = notification.getType().name();
            if (!this.typePattern.matcher(notificationType).matches()) {
                return false;
            }
        }

        if (this.schemaPattern != null) {
            String notificationSchema = notification.getSchema();
            // A notification without a Schema parameter, such as server ready, fails any schema
            // pattern.
            if (notificationSchema == null || !this.schemaPattern.matcher(notificationSchema).matches()) {
                return false;
            }
        }

        // Reached only when every configured pattern matched; for example type SCHEMA_.* with
        // schema Sales accepts a SCHEMA_UNLOAD for Sales and rejects the same event for another
        // schema.
        return true;
    }

    //**********************************************************************************************
    // STATIC UTILITY
    //**********************************************************************************************

    //**********************************************************************************************
    // ENTRY POINTS
    //**********************************************************************************************

    //**********************************************************************************************
    // AUXs
    //**********************************************************************************************
}
