/*
 * Abstract base for notification services, with one callback for each event: an internal error, a
 * license expiry warning, server readiness, each step of a schema load or unload, partition events
 * and alerts. configure records the definition's XML file, which getConfigurationFile then
 * returns, and stop ends the service. The schema hooks each carry a request UUID, a user name and
 * a schema name. Only the license-expiry and alert hooks take a nullable listener, which lets an
 * implementation report completion back to the caller.
 */
package rallemex.iccube.notification;

import rallemex.iccube.notification.definition.OlapNotificationServiceDefinition;

import java.io.File;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public abstract class OlapNotificationService {

    /**
     * Null until configure stores the definition's file.
     */
    private @Nullable File xml;

    /**
     * Protected, so only subclasses create instances.
     */
    protected OlapNotificationService() {
    }

    public void configure(OlapNotificationServiceDefinition definition)
            throws OlapNotificationServiceException {
        // A subclass that overrides configure must call super, or getConfigurationFile keeps
        // returning null.
        xml = definition.getXmlFile();
    }

    public @Nullable File getConfigurationFile() {
        return xml;
    }

    public abstract void stop();

    /**
     * Convenience overload that forwards with no exception.
     */
    public void onInternalError(String name) {
        onInternalError(name, null);
    }

    public abstract void onInternalError(String name,
                                         @Nullable Throwable uncaughtException);

    /**
     * The callback may be null; the no-op service, for example, calls onNotified and then
     * onFinally on it when it is present.
     */
    public abstract void onLicenseExpiryWarning(@Nullable IOlapNotificationListener callback,
                                                Date expiryDate);

    public abstract void onServerReady();

    /**
     * The request UUID, user name and schema name identify which request, made by whom, loaded
     * which schema; the following schema hooks take the same three values.
     */
    public abstract void onSchemaFullLoad(String requestUUID,
                                          String userName,
                                          String schemaName);

    public abstract void onSchemaIncrementalLoad(String requestUUID,
                                                 String userName,
                                                 String schemaName);

    public abstract void onSchemaUnload(String requestUUID,
                                        String userName,
                                        String schemaName);

    public abstract void onSchemaIncrementalLoadDeActivated(String requestUUID,
                                                            String userName,
                                                            String schemaName);

    public abstract void onSchemaLoadCancelled(String requestUUID,
                                               String userName,
                                               String schemaName);

    public abstract void onSchemaFullLoadError(String requestUUID,
                                               String userName,
                                               String schemaName);

    public abstract void onSchemaIncrementalLoadError(String requestUUID,
                                                      String userName,
                                                      String schemaName);

    public abstract void onSchemaLoadError(String requestUUID,
                                           String userName,
                                           String schemaName);

    public abstract void onSchemaUnloadPartitions(String requestUUID,
                                                  String userName,
                                                  String schemaName);

    public abstract void onSchemaLoadPartitions(String requestUUID,
                                                String userName,
                                                String schemaName);

    public abstract void onSchemaLoadPartitionsFailed(String requestUUID,
                                                      String userName,
                                                      String schemaName);

    public abstract void onSchemaLoadPartitionsError(String requestUUID,
                                                     String userName,
                                                     String schemaName);

    /**
     * The greenSlide flag and the alert parameters are handed to the implementation unchanged, and
     * the callback may be null.
     */
    public abstract void onAlert(@Nullable IOlapNotificationListener callback,
                                 boolean greenSlide,
                                 OlapNotificationAlertParams alertParams);

}
