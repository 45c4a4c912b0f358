/*
 * Severity of a notification; filters match these constant names by regular expression.
 */
package rallemex.iccube.notification;

import java.io.Serializable;

public
enum OlapNotificationLevel
    implements Serializable
{
    INFO,
    WARNING,
    ERROR;
}
