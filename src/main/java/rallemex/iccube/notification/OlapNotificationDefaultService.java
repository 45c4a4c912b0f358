/*
 * Turns server events (schema loads, unloads, partitions, alerts, license warnings, internal
 * errors, readiness) into notifications and hands them to the configured listeners on one
 * background thread. Each on* method packs the event into named parameters and calls notify, which
 * queues a Task; the Task stamps a server id with the host name, builds the OlapNotification,
 * passes it to each listener in turn and then informs the optional callback. configure must run
 * before events arrive to register listeners, each with a filter and transporters resolved against
 * the transport services given at construction; with no listeners a Task does nothing. stop drains
 * the queue for at most the configured number of seconds.
 */
package rallemex.iccube.notification;

import rallemex.common.utils.CdExceptionUtils;
import rallemex.iccube.common.executor.OlapThreadFactory;
import rallemex.iccube.notification.definition.OlapNotificationFilterDefinition;
import rallemex.iccube.notification.definition.OlapNotificationServiceDefinition;
import rallemex.iccube.notification.definition.OlapNotificationServiceListenerDefinition;
import rallemex.iccube.notification.definition.OlapNotificationTransporterDefinition;
import rallemex.iccube.notification.transporter.OlapNotificationTransportService;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.version.OlapVersion;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public
class OlapNotificationDefaultService
    extends OlapNotificationService
{
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************

    //**********************************************************************************************
    // FIELDS
    //**********************************************************************************************

    private static final AtomicReference<String> hostname = new AtomicReference<String>();

    /**
     * One worker thread, so tasks run one at a time in the order notify submitted them.
     */
    private final ExecutorService executorService;
    /**
     * Filled by configure and read by each Task when it runs.
     */
    private final OlapNotificationServiceListeners listeners = new OlapNotificationServiceListeners();
    private final String serverId;
    /**
     * Transport services that transporter definitions refer to by id.
     */
    private final List<OlapNotificationTransportService> services;
    /**
     * Seconds stop waits for queued tasks; it stays 0 until configure sets it, in which case stop
     * does not wait.
     */
    private int awaitTermination = 0;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    public
    OlapNotificationDefaultService(String serverId, List<OlapNotificationTransportService> services)
    {
        this.executorService = Executors.newFixedThreadPool(1, new OlapThreadFactory("notification"));
        this.serverId = serverId;
        this.services = services;
    }

    //**********************************************************************************************
    // GETTER
    //**********************************************************************************************

    private static
    String getOrCreateHostname()
    {
        // Cached value from an earlier call; two threads arriving before it is set may both
        // resolve the name, each storing its own result.
        String name = hostname.get();
        if (name != null) {
            return name;
        }

        // If the local host cannot be resolved, localhost is stored instead and kept for later
        // calls, so resolution is not retried.
        try {
            hostname.set(name = InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException ignored) {
            hostname.set(name = "localhost");
        }

        return name;
    }

    //**********************************************************************************************
    // SETTER
    //**********************************************************************************************

    @Override
    public
    void configure(OlapNotificationServiceDefinition definition)
        throws OlapNotificationServiceException
    {
        // Base configuration runs first, then the values this class adds.
        super.configure(definition);

        this.awaitTermination = definition.getAwaitTermination();

        List<OlapNotificationServiceListenerDefinition> definitions = definition.getListeners();
        // A definition without listeners leaves the service configured but with nobody to notify.
        if (definitions != null) {
            // A failing listener definition throws out of the loop, leaving the listeners added
            // before it registered.
            for (OlapNotificationServiceListenerDefinition listenerDefinition : definitions) {
                configureListener(listenerDefinition);
            }
        }
    }

    private
    void configureListener(OlapNotificationServiceListenerDefinition definition)
        throws OlapNotificationServiceException
    {
        OlapNotificationFilterDefinition filterDefinition = definition.getFilter();
        // An invalid regular expression in the filter makes the OlapNotificationFilter constructor
        // throw PatternSyntaxException, which is unchecked and not wrapped here.
        OlapNotificationFilter filter = configureFilter(filterDefinition);

        List<OlapNotificationTransporterDefinition> transporterDefinitions = definition.getTransporters();
        List<OlapNotificationServiceTransporter> transporters = configureTransporters(transporterDefinitions);

        OlapNotificationServiceListener listener = new OlapNotificationServiceListener(filter, transporters);
        listeners.add(listener);
    }

    private
    OlapNotificationFilter configureFilter(OlapNotificationFilterDefinition definition)
    {
        return new OlapNotificationFilter(definition.getStatus(), definition.getType(), definition.getSchema());
    }

    private
    List<OlapNotificationServiceTransporter> configureTransporters(List<OlapNotificationTransporterDefinition> definitions)
        throws OlapNotificationServiceException
    {
        List<OlapNotificationServiceTransporter> transporters = new ArrayList<OlapNotificationServiceTransporter>();
        // Stops at the first transporter whose service is missing, so no partial list is returned.
        for (OlapNotificationTransporterDefinition definition : definitions) {
            OlapNotificationServiceTransporter transporter = configureTransporter(definition);
            transporters.add(transporter);
        }

        return transporters;
    }

    private
    OlapNotificationServiceTransporter configureTransporter(OlapNotificationTransporterDefinition definition)
        throws OlapNotificationServiceException
    {
        String serviceId = definition.getService();
        // Linear search by id; with duplicate ids the first service in the list wins, and a null
        // service id in the definition never matches and ends in the exception below.
        for (OlapNotificationTransportService service : this.services) {
            if (service.getId().equals(serviceId)) {
                OlapNotificationServiceTransporter transporter = service.transporter(definition);
                return transporter;
            }
        }

        // For example a transporter t1 naming service mail with no such service gives: missing
        // transport service [mail] referenced by transporter [t1].
        throw new OlapNotificationServiceException(
            "missing transport service [" + serviceId + "] referenced by transporter [" + definition.getId() + "]"
        );
    }

    public
    List<OlapNotificationTransportService> getServices()
    {
        return services;
    }

    //**********************************************************************************************
    // OVERRIDES
    //**********************************************************************************************

    @Override
    public
    void stop()
    {
        OlapLoggers.NOTIFICATION.info(
            "[notification] shutting down (possibly waiting for " + awaitTermination + "sec)"
        );
        // shutdown lets queued tasks finish but rejects new ones; a later notify then gets a
        // RejectedExecutionException from submit, which it logs.
        executorService.shutdown();
        try {
            // Waits up to awaitTermination seconds; an interrupt ends the wait early and falls
            // through to the forced stop.
            executorService.awaitTermination(awaitTermination, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        OlapLoggers.NOTIFICATION.info("[notification] shutting down now");
        if (!executorService.isTerminated()) {
            // Interrupts the running task and drops any still queued.
            executorService.shutdownNow();
        }
        OlapLoggers.NOTIFICATION.info("[notification] bye");
    }

    @Override
    public
    void onInternalError(String message, @Nullable Throwable exception)
    {
        OlapNotificationParams params = new OlapNotificationParams();
        // Parameters carry the version, the message and, only when an exception is given, its full
        // stack trace as text.
        params.setParam("Version", OlapVersion.get().asString());
        params.setParam("Internal Error Message", message);
        if (exception != null) {
            params.setParam("Internal Error Exception", CdExceptionUtils.getStackTraceAsString(exception));
        }

        notify(null, OlapNotificationLevel.ERROR, OlapNotificationType.INTERNAL_ERROR, params);
    }

    @Override
    public
    void onLicenseExpiryWarning(@Nullable IOlapNotificationListener callback, Date expiryDate)
    {
        OlapNotificationParams params = new OlapNotificationParams();
        // The date appears in Date.toString form, which uses the JVM's default time zone.
        params.setParam(
            "Message",
            "The license is about to expire ( " + expiryDate.toString() + " ); please contact your support administrator."
        );
        notify(callback, OlapNotificationLevel.INFO, OlapNotificationType.LICENSE_EXPIRY_WARNING, params);
    }

    @Override
    public
    void onServerReady()
    {
        // No parameters, so the notification has no Schema and any filter with a schema pattern
        // rejects it.
        notify(null, OlapNotificationLevel.INFO, OlapNotificationType.SERVER_READY);
    }

    @Override
    public
    void onSchemaFullLoad(String requestUUID, String userName, String schemaName)
    {
        // All schema events share this three-entry parameter set; its Schema entry is what schema
        // filters match on.
        OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
        notify(null, OlapNotificationLevel.INFO, OlapNotificationType.SCHEMA_FULL_LOAD, params);
    }

    private
    OlapNotificationParams createNotificationParams(String requestUUID, String userName, String schemaName)
    {
        OlapNotificationParams params = new OlapNotificationParams();
        params.setParam("Request UUID", requestUUID);
        params.setParam("User", userName);
        params.setParam("Schema", schemaName);
        return params;
    }

    @Override
    public
    void onSchemaIncrementalLoad(String requestUUID, String userName, String schemaName)
    {
        OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
        notify(null, OlapNotificationLevel.INFO, OlapNotificationType.SCHEMA_INCREMENTAL_LOAD, params);
    }

    @Override
    public
    void onSchemaUnload(String requestUUID, String userName, String schemaName)
    {
        OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
        notify(null, OlapNotificationLevel.INFO, OlapNotificationType.SCHEMA_UNLOAD, params);
    }

    @Override
    public
    void onSchemaIncrementalLoadDeActivated(String requestUUID, String userName, String schemaName)
    {
        OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
        // Deactivation and cancellation are warnings, the error and failed events are errors, and
        // the remaining schema events are info.
        notify(null, OlapNotificationLevel.WARNING, OlapNotificationType.SCHEMA_INCREMENTAL_LOAD_DEACTIVATED, params);
    }

    @Override
    public
    void onSchemaLoadCancelled(String requestUUID, String userName, String schemaName)
    {
        OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
        notify(null, OlapNotificationLevel.WARNING, OlapNotificationType.SCHEMA_LOAD_CANCELLED, params);
    }

    @Override
    public
    void onSchemaFullLoadError(String requestUUID, String userName, String schemaName)
    {
        OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
        notify(null, OlapNotificationLevel.ERROR, OlapNotificationType.SCHEMA_FULL_LOAD_ERROR, params);
    }

    @Override
    public
    void onSchemaIncrementalLoadError(String requestUUID, String userName, String schemaName)
    {
        OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
        notify(null, OlapNotificationLevel.ERROR, OlapNotificationType.SCHEMA_INCREMENTAL_LOAD_ERROR, params);
    }

    @Override
    public
    void onSchemaLoadError(String requestUUID, String userName, String schemaName)
    {
        OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
        notify(null, OlapNotificationLevel.ERROR, OlapNotificationType.SCHEMA_LOAD_ERROR, params);
    }

    @Override
    public
    void onSchemaUnloadPartitions(String requestUUID, String userName, String schemaName)
    {
        OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
        notify(null, OlapNotificationLevel.INFO, OlapNotificationType.SCHEMA_PARTITIONS_UNLOADED, params);
    }

    @Override
    public
    void onSchemaLoadPartitions(String requestUUID, String userName, String schemaName)
    {
        OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
        notify(null, OlapNotificationLevel.INFO, OlapNotificationType.SCHEMA_PARTITIONS_LOADED, params);
    }

    @Override
    public
    void onSchemaLoadPartitionsFailed(String requestUUID, String userName, String schemaName)
    {
        OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
        notify(null, OlapNotificationLevel.ERROR, OlapNotificationType.SCHEMA_PARTITIONS_LOAD_FAILED, params);
    }

    @Override
    public
    void onSchemaLoadPartitionsError(String requestUUID, String userName, String schemaName)
    {
        OlapNotificationParams params = createNotificationParams(requestUUID, userName, schemaName);
        notify(null, OlapNotificationLevel.ERROR, OlapNotificationType.SCHEMA_PARTITIONS_LOAD_ERROR, params);
    }

    @Override
    public
    void onAlert(@Nullable IOlapNotificationListener callback,
                 boolean onError,
                 OlapNotificationAlertParams params)
    {
        if (OlapLoggers.NOTIFICATION.isDebugEnabled()) {
            OlapLoggers.NOTIFICATION.debug("[notification] alert received : " + params.alertName);
        }

        if (params.eMail == null && params.sms == null) {
        }

        // E-mail and SMS details go into one parameter set under distinct keys, so an alert with
        // both parts carries both.
        OlapNotificationParams notification = new OlapNotificationParams();

        if (params.eMail != null) {
            notification.setParam("Alert To", params.eMail.toAddresses);
            notification.setParam("Alert Subject", params.eMail.subject);
            notification.setParam("Alert Body", params.eMail.body);
            notification.setParam("Alert Attachment", params.eMail.attachment);
            notification.setParam("Alert Attachment Name", params.eMail.attachmentName);
        }

        if (params.sms != null) {
            notification.setParam("SMS To", params.sms.toPhones);
            notification.setParam("SMS Message", params.sms.message);
            notification.setParam("SMS DASHBOARD", params.sms.report);
        }

        // Alerts raised on error get ERROR level, all others INFO.
        OlapNotificationLevel level = !onError ? OlapNotificationLevel.INFO : OlapNotificationLevel.ERROR;
        notify(callback, level, OlapNotificationType.ALERT, notification);
    }

    protected
    void notify(@Nullable IOlapNotificationListener callback,
                OlapNotificationLevel level,
                OlapNotificationType type)
    {
        // Params stay null here; Task replaces them with an empty set.
        notify(callback, level, type, null);
    }

    protected
    void notify(@Nullable IOlapNotificationListener callback,
                OlapNotificationLevel level,
                OlapNotificationType type,
                @Nullable OlapNotificationParams params)
    {
        try {
            // Only queues the work: the caller returns before any listener sees it, and the
            // callback learns of delivery through onNotified.
            this.executorService.submit(new Task(callback, level, type, params));

        } catch (RuntimeException exception) {
            // When submission fails, for example after stop, the failure is only logged and the
            // callback is never invoked.
            OlapLoggers.NOTIFICATION.error(
                "[notification] could not properly submit the notification [" + level + "][" + type + "]", exception
            );
        }
    }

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

    class Task
        implements Runnable
    {
        @Nullable private final IOlapNotificationListener callback;
        private final OlapNotificationLevel level;
        private final OlapNotificationType type;
        private final OlapNotificationParams params;

        Task(@Nullable IOlapNotificationListener callback,
             OlapNotificationLevel level,
             OlapNotificationType type,
             @Nullable OlapNotificationParams params)
        {
            this.callback = callback;
            this.level = level;
            this.type = type;
            this.params = params != null ? params : new OlapNotificationParams();
        }

        @Override
        public
        void run()
        {
            try {
                // Listeners are read when the task runs, not when it was queued.
                OlapNotificationServiceListener[] listenerList = listeners.getListenerList();
                // With no listeners the task returns at once; onNotified is skipped but the
                // finally block still calls onFinally.
                if (listenerList.length == 0) {
                    return;
                }

                // Server id pairs the cached host name with the id given at construction.
                OlapNotificationServerId id =
                    new OlapNotificationServerId(
                        OlapNotificationDefaultService.getOrCreateHostname(), serverId
                    );

                // Built here on the worker thread, so its date is the time the task ran.
                OlapNotification notification = new OlapNotification(id, this.level, this.type, this.params);
                // A listener that throws ends the loop: later listeners and onNotified are
                // skipped, and the error is logged below.
                for (int ii = 0; ii < listenerList.length; ii++) {
                    listenerList[ii].onNotification(notification);
                }

                if (this.callback != null) {
                    this.callback.onNotified();
                }

            } catch (RuntimeException exception) {
                OlapLoggers.NOTIFICATION.error(
                    "[notification] could not properly handle the notification [" + this.level +
                        "][" + this.type + "]", exception
                );

            } finally {
                // Runs on success, early return and failure alike, so a callback whose task runs
                // always gets onFinally.
                if (this.callback != null) {
                    this.callback.onFinally();
                }
            }
        }
    }
}
