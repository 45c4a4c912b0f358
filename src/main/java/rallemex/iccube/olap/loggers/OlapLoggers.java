/*
 * Keeps the log4j loggers as public constants, one per subsystem, each named by a dotted path
 * under icCube so levels can be set per branch. Also decides whether a request should produce
 * debug output. isDebugEnabled(OlapRequestInfo) takes the chatty-request kind and the verbosity
 * from the request and passes them to the two-argument form. That form lets a quiet verbosity turn
 * debug output off and ties monitoring-schema loads to the monitoring logger's own level.
 */
package rallemex.iccube.olap.loggers;

import rallemex.iccube.request.log.OlapChattyRequest;
import rallemex.iccube.request.log.OlapRequestInfo;
import rallemex.iccube.request.log.OlapRequestVerbosity;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the abstract modifier stops it from being created directly.
 */
public abstract class OlapLoggers {

    /**
     * Each constant is fetched once, when the class is initialized. log4j returns the same Logger
     * for a repeated name, so any code that asks for these names shares these instances and their
     * levels.
     */
    public static final Logger CHECKPOINTS = Logger.getLogger("icCube.checkpoints");
    public static final Logger GENERAL = Logger.getLogger("icCube.general");

    public static final Logger AI = Logger.getLogger("icCube.ai");
    /**
     * Dotted names form log4j's hierarchy. icCube.ai.request and the icCube.ai.llm loggers inherit
     * the level and appenders of icCube.ai unless they are configured themselves.
     */
    public static final Logger AI_REQUEST = Logger.getLogger("icCube.ai.request");
    /**
     * Logs content of LLM request
     */
    public static final Logger AI_LLM_REQUEST = Logger.getLogger("icCube.ai.llm.request");
    public static final Logger AI_RESPONSE = Logger.getLogger("icCube.ai.response");
    /**
     * Logs content of LLM response
     */
    public static final Logger AI_LLM_RESPONSE = Logger.getLogger("icCube.ai.llm.response");

    public static final Logger SERVER = Logger.getLogger("icCube.server");
    /**
     * FILE_WATCHER and VFS use the same name, so they are one Logger object. A level set for
     * icCube.vfs applies to both, and their output can't be told apart by logger name.
     */
    public static final Logger FILE_WATCHER = Logger.getLogger("icCube.vfs");
    public static final Logger VFS = Logger.getLogger("icCube.vfs");
    public static final Logger NOTIFICATION = Logger.getLogger("icCube.notification");
    public static final Logger BIG_BROTHER = Logger.getLogger("icCube.bigBrother");
    public static final Logger SESSIONS = Logger.getLogger("icCube.sessions");

    public static final Logger HTTP = Logger.getLogger("icCube.http");
    public static final Logger HTTP_REQUEST = Logger.getLogger("icCube.http.request");

    public static final Logger XMLA_REQUEST = Logger.getLogger("icCube.xmla.request");
    public static final Logger XMLA_RESPONSE = Logger.getLogger("icCube.xmla.response");

    public static final Logger GWT_REQUEST = Logger.getLogger("icCube.gwt.request");
    public static final Logger UX_REQUEST = Logger.getLogger("icCube.ux.request");
    public static final Logger UX_REQUEST_BUILDER = Logger.getLogger("icCube.ux.request.builder");
    public static final Logger UX_REQUEST_URL = Logger.getLogger("icCube.ux.request.url");
    public static final Logger GVI_REQUEST = Logger.getLogger("icCube.gvi.request");
    public static final Logger GVI_REQUEST_META = Logger.getLogger("icCube.gvi.request.meta");
    public static final Logger GVI_RESPONSE = Logger.getLogger("icCube.gvi.response");
    public static final Logger DOC_REQUEST = Logger.getLogger("icCube.doc.request");

    public static final Logger MDX_PARSER = Logger.getLogger("icCube.mdx.parser");

    /**
     * The more specific evaluation loggers below share this prefix, so they can be tuned together
     * through this parent or one by one.
     */
    public static final Logger MDX_EVALUATION = Logger.getLogger("icCube.mdx.evaluation");
    public static final Logger MDX_EVALUATION_INFO = Logger.getLogger("icCube.mdx.evaluation.info");
    public static final Logger MDX_EVALUATION_STATS = Logger.getLogger("icCube.mdx.evaluation.stats");
    public static final Logger MDX_EVALUATION_FAST_CROSSJOIN = Logger.getLogger("icCube.mdx.evaluation.fast.crossjoin");

    public static final Logger MDX_EVALUATION_LAMBDA = Logger.getLogger("icCube.mdx.evaluation.lambda");
    public static final Logger MDX_EVALUATION_RESULT_CACHE = Logger.getLogger("icCube.mdx.evaluation.result.cache");
    public static final Logger MDX_EVALUATION_SET = Logger.getLogger("icCube.mdx.evaluation.set");

    public static final Logger JDBC = Logger.getLogger("icCube.sql.jdbc");
    public static final Logger MDX_FUNCTIONS = Logger.getLogger("icCube.mdx.functions");
    public static final Logger PLUGINS = Logger.getLogger("icCube.plugins");
    public static final Logger COMMAND = Logger.getLogger("icCube.command");
    public static final Logger REQUESTS = Logger.getLogger("icCube.requests");
    public static final Logger SCHEMA = Logger.getLogger("icCube.schema");
    public static final Logger SCHEMA_LOCK = Logger.getLogger("icCube.schema.lock");
    public static final Logger FACTS = Logger.getLogger("icCube.facts");
    public static final Logger AUTHENTICATION = Logger.getLogger("icCube.authentication");
    public static final Logger AUTHENTICATION_AZURE_AD_B2C = Logger.getLogger("icCube.authentication.azure.ad.b2c");
    /**
     * The Azure AD B2C loggers sit under icCube.authentication, so they follow AUTHENTICATION's
     * level unless they are given their own.
     */
    public static final Logger AUTHENTICATION_AZURE_AD_B2C_REQUEST = Logger.getLogger("icCube.authentication.azure.ad.b2c.request");
    public static final Logger AUTHENTICATION_AZURE_AD_B2C_GROUPS = Logger.getLogger("icCube.authentication.azure.ad.b2c.groups");
    public static final Logger AUTHORIZATION = Logger.getLogger("icCube.authorization");
    public static final Logger AUTHORIZATION_ON_THE_FLY_CONTENT = Logger.getLogger("icCube.authorization.onTheFly.content");
    public static final Logger AUTHORIZATION_HEADERS = Logger.getLogger("icCube.authorization.headers");
    public static final Logger SCHEDULER = Logger.getLogger("icCube.scheduler");

    public static final Logger DOC_REPOSITORY = Logger.getLogger("icCube.docRepository");
    public static final Logger DOC_REPOSITORY_SESSION = Logger.getLogger("icCube.docRepository.session");
    public static final Logger CLEANER = Logger.getLogger("icCube.cleaner");
    public static final Logger INCR_LOAD = Logger.getLogger("icCube.incrLoad");
    public static final Logger BACKUP = Logger.getLogger("icCube.backup");
    public static final Logger BACKUP_X = Logger.getLogger("icCube.backup.x");
    public static final Logger BUILDER = Logger.getLogger("icCube.builder");
    public static final Logger BUILDER_INCR_LOAD = Logger.getLogger("icCube.builder.incrLoad");
    public static final Logger BUILDER_INCR_LOAD_ROWS = Logger.getLogger("icCube.builder.incrLoad.rows");
    public static final Logger BUILDER_STATS = Logger.getLogger("icCube.builder.stats");
    public static final Logger BUILDER_TABLE = Logger.getLogger("icCube.builder.table");
    public static final Logger BUILDER_VIEW_JAVA = Logger.getLogger("icCube.builder.view.java");
    public static final Logger BUILDER_VIEW_JAVASCRIPT = Logger.getLogger("icCube.builder.view.javascript");
    public static final Logger BUILDER_VIEW_GROUP_BY = Logger.getLogger("icCube.builder.groupBy");
    public static final Logger BUILDER_FACTS = Logger.getLogger("icCube.builder.facts");
    public static final Logger BUILDER_GOOGLE = Logger.getLogger("icCube.builder.google");
    public static final Logger BUILDER_GOOGLE_BQS = Logger.getLogger("icCube.builder.google.bqs");
    public static final Logger BUILDER_MONGODB = Logger.getLogger("icCube.builder.mongodb");
    public static final Logger BUILDER_LISTENERS = Logger.getLogger("icCube.builder.listeners");
    /**
     * isDebugEnabled also checks this logger when deciding on debug output for monitoring-schema
     * loads.
     */
    public static final Logger MONITORING_LOAD = Logger.getLogger("icCube.monitoring.load");
    public static final Logger PRINT = Logger.getLogger("icCube.print");
    public static final Logger PRINT_CONSOLE = Logger.getLogger("icCube.print.console");

    public static final Logger REQUEST = Logger.getLogger("icCube.request");
    public static final Logger REQUEST_CANCELLING_MANAGER = Logger.getLogger("icCube.request.cancellingManager");
    public static final Logger REQUEST_TIMEOUT_MANAGER = Logger.getLogger("icCube.request.timeoutManager");

    public static final Logger REQUEST_CANCELLED = Logger.getLogger("icCube.request.cancelled");
    public static final Logger TASK_EVALUATION = Logger.getLogger("icCube.task.evaluation");

    public static final Logger DISCOVER_SCHEMA = Logger.getLogger("icCube.discover.schema");

    /**
     * Dereferences requestInfo, so it must not be null. The kind and verbosity it yields may be
     * null and are passed on unchanged.
     */
    public static boolean isDebugEnabled(OlapRequestInfo requestInfo) {
        OlapChattyRequest request = requestInfo.isChattyRequest();
        OlapRequestVerbosity verbosity = requestInfo.getVerbosity();
        return isDebugEnabled(request, verbosity);
    }

    /**
     * Verbosity wins over request kind. A quiet verbosity returns false, even for a monitoring
     * load. A loadMonitoringSchema request returns MONITORING_LOAD's debug check. Any other
     * combination, including both arguments null, returns true. For example,
     * (loadMonitoringSchema, null) with icCube.monitoring.load at INFO gives false, while (null,
     * null) gives true.
     */
    public static boolean isDebugEnabled(@Nullable OlapChattyRequest request, @Nullable OlapRequestVerbosity verbosity) {
        // The constant is on the left and compared by identity, so a null verbosity fails the
        // check instead of throwing.
        if (OlapRequestVerbosity.quiet == verbosity) {
            return false;
        }
        // Switching on a null enum throws NullPointerException, so a missing request kind goes
        // straight to the final return.
        if (request != null) {
            // Only loadMonitoringSchema has a case; every other kind falls out of the switch.
            switch (request) {
                case loadMonitoringSchema:
                    return MONITORING_LOAD.isDebugEnabled();
            }
        }
        // No logger level is checked on this path, so true here does not mean any logger is set to
        // DEBUG.
        return true;
    }

}
