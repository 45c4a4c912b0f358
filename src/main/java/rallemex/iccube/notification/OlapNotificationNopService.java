/*
 * Implements every hook of the abstract notification service as a no-op, so configuring, stopping
 * and every server, schema or error event has no effect. The two hooks that receive a
 * caller-supplied listener, license expiry warning and alert, still complete that listener through
 * the private notify helper: onNotified and then onFinally are called if it is non-null. Every
 * other hook passes null to the same helper, which then does nothing.
 */
package rallemex.iccube.notification;

import rallemex.iccube.notification.definition.OlapNotificationServiceDefinition;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class OlapNotificationNopService extends OlapNotificationService {

    /**
     * Overrides the base configure without calling super, so the definition's XML file is never
     * stored and getConfigurationFile always returns null for this service.
     */
    @Override
    public void configure(OlapNotificationServiceDefinition definition) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void onInternalError(String creator, @Nullable Throwable uncaughtException) {
        // Passing null makes notify return at once, since this event has no listener to complete.
        notify(null);
    }

    @Override
    public void onLicenseExpiryWarning(@Nullable IOlapNotificationListener callback,
                                       Date expiryDate) {
        // The caller's listener, when present, is completed immediately even though no
        // notification is actually sent.
        notify(callback);
    }

    @Override
    public void onServerReady() {
        notify(null);
    }

    @Override
    public void onSchemaFullLoad(String requestUUID, String user, String schema) {
        notify(null);
    }

    @Override
    public void onSchemaIncrementalLoad(String requestUUID, String user, String schema) {
        notify(null);
    }

    @Override
    public void onSchemaUnload(String requestUUID, String user, String schema) {
        notify(null);
    }

    @Override
    public void onSchemaIncrementalLoadDeActivated(String requestUUID, String user, String schema) {
        notify(null);
    }

    @Override
    public void onSchemaLoadCancelled(String requestUUID, String user, String schema) {
        notify(null);
    }

    @Override
    public void onSchemaFullLoadError(String requestUUID, String user, String schema) {
        notify(null);
    }

    @Override
    public void onSchemaIncrementalLoadError(String requestUUID, String user, String schema) {
        notify(null);
    }

    @Override
    public void onSchemaLoadError(String requestUUID, String user, String schema) {
        notify(null);
    }

    @Override
    public void onSchemaUnloadPartitions(String requestUUID, String user, String schema) {
        notify(null);
    }

    @Override
    public void onSchemaLoadPartitions(String requestUUID, String user, String schema) {
        notify(null);
    }

    @Override
    public void onSchemaLoadPartitionsFailed(String requestUUID, String user, String schema) {
        notify(null);
    }

    @Override
    public void onSchemaLoadPartitionsError(String requestUUID, String user, String schema) {
        notify(null);
    }

    @Override
    public void onAlert(@Nullable IOlapNotificationListener callback,
                        boolean greenSlide,
                        OlapNotificationAlertParams alertParams) {
        notify(callback);
    }

    /**
     * On a non-null listener it calls onNotified and then onFinally, in that order; a null
     * listener means nothing happens.
     */
    private void notify(@Nullable IOlapNotificationListener callback) {
        if (callback != null) {
            callback.onNotified();
            callback.onFinally();
        }
    }
}
