/*
 * Record of one event raised by the notification service: which server sent it, its severity, its
 * kind and a set of named parameters, stamped with the time the object is created. Listeners and
 * filters read it through the getters; the filter matches getLevel and getType by name and
 * getSchema against a pattern. The params field is never null because the constructors replace a
 * missing set with an empty one, so getSchema can always look up its key. It is Serializable, so
 * the server id, level, type and params it refers to must serialize as well for it to be written.
 */
package rallemex.iccube.notification;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public
class OlapNotification
    implements Serializable
{
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************

    private static final long serialVersionUID = -349036123560710714L;

    //**********************************************************************************************
    // FIELDS
    //**********************************************************************************************

    private final Date date = new Date();
    private final OlapNotificationServerId serverId;
    private final OlapNotificationLevel level;
    private final OlapNotificationType type;
    private final OlapNotificationParams params;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    public
    OlapNotification(OlapNotificationServerId serverId,
                     OlapNotificationLevel level,
                     OlapNotificationType type)
    {
        // Delegates with null params, which the full constructor turns into an empty parameter
        // set.
        this(serverId, level, type, null);
    }

    public
    OlapNotification(OlapNotificationServerId serverId,
                     OlapNotificationLevel level,
                     OlapNotificationType type,
                     @Nullable OlapNotificationParams params)
    {
        this.serverId = serverId;
        this.level = level;
        this.type = type;
        // Null params become an empty set so getParams callers and getSchema never meet a null
        // reference.
        this.params = params != null ? params : new OlapNotificationParams();
    }

    //**********************************************************************************************
    // GETTER
    //**********************************************************************************************

    public
    Date getDate()
    {
        // Creation time of this object; the default service builds notifications on its worker
        // thread, so this can be later than the event itself.
        return date;
    }

    public
    OlapNotificationServerId getServerId()
    {
        return serverId;
    }

    public
    OlapNotificationLevel getLevel()
    {
        return level;
    }

    public
    OlapNotificationType getType()
    {
        return type;
    }

    public
    OlapNotificationParams getParams()
    {
        return params;
    }

    @Nullable
    public
    String getSchema()
    {
        // Reads the Schema parameter that schema events put in their params; events without it,
        // such as server ready, may yield null here.
        return params.getParamAsString("Schema");
    }

    //**********************************************************************************************
    // SETTER
    //**********************************************************************************************

    //**********************************************************************************************
    // OVERRIDES
    //**********************************************************************************************

    //**********************************************************************************************
    // SELF-VISIBLES
    //**********************************************************************************************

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
