/*
 * Holds named notification values in a map of serializable objects, with the public string
 * constants as the names, for example schema, user or alert fields. Setting a null value removes
 * the name, so the map never holds null and a null result from getParam means the name is absent.
 * getParamAsString turns a present value into text with toString.
 */
package rallemex.iccube.notification;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapNotificationParams implements Serializable {

    public static final String INTERNAL_ERROR_MESSAGE = "Internal Error Message";
    public static final String INTERNAL_ERROR_EXCEPTION = "Internal Error Exception";
    public static final String VERSION = "Version";
    public static final String SCHEMA = "Schema";
    public static final String REQUEST_UUID = "Request UUID";
    public static final String USER = "User";
    public static final String MESSAGE = "Message";
    public static final String ALERT_TO = "Alert To";
    public static final String ALERT_SUBJECT = "Alert Subject";
    public static final String ALERT_BODY = "Alert Body";
    public static final String ALERT_ATTACHMENT = "Alert Attachment";
    public static final String ALERT_ATTACHMENT_NAME = "Alert Attachment Name";
    public static final String SMS_TO = "SMS To";
    public static final String SMS_MESSAGE = "SMS Message";
    public static final String SMS_DASHBOARD = "SMS DASHBOARD";
    private static final long serialVersionUID = -4504302962464643480L;

    /**
     * HashMap keeps no insertion order, so getNames returns the names in no fixed order.
     */
    private final Map<String, Serializable> params = new HashMap<>();

    public boolean isEmpty() {
        return params.isEmpty();
    }

    public Set<String> getNames() {
        // Returns the map's live key view, not a copy, so removing a name through it also removes
        // that parameter.
        return params.keySet();
    }

    public void setParam(String name,
                         @Nullable Serializable value) {
        // For example, setParam(USER, null) deletes an earlier USER entry instead of storing null.
        if (value != null) {
            params.put(name, value);
        } else {
            params.remove(name);
        }
    }

    public @Nullable Serializable getParam(String name) {
        return params.get(name);
    }

    public @Nullable String getParamAsString(String name) {
        Serializable param = params.get(name);
        // An absent name yields null rather than the text "null".
        if (param == null) {
            return null;
        }
        return param.toString();
    }
}
