/*
 * Abstract sink that delivers a notification; getId and asLogInfo name it in the listener's log
 * messages.
 */
package rallemex.iccube.notification;

public abstract class OlapNotificationServiceTransporter {

    public abstract String getId();

    public abstract String asLogInfo();

    public abstract void handleNotification(OlapNotification notification);

}
