/*
 * Callback told after listeners got a queued notification, and when handling ends.
 */
package rallemex.iccube.notification;

public
interface IOlapNotificationListener
{
    void onNotified();

    void onFinally();
}
