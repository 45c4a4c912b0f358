/*
 * Captures the context in which an MDX result was computed and passes it to the result store. That
 * context is the locale, role, schema identity and refresh time, permissions id, MDX hash, request
 * id and execution time. The constructor stamps the execution time and estimates the instance's
 * memory footprint once, so sizeOf() is a cheap read. The same fields then feed several outputs:
 * logger lines, a comparison with another instance that flags the first differing field, query
 * properties, and HTTP response headers for results served from the cache.
 */
package rallemex.iccube.olap.eval.cache.result.store;

import rallemex.common.collection.CdStrPair;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.tests.CdTestUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.olap.entity.result.OlapResStatementDataSet;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapResultStoreInformation
{
    /* shallow size is the same for every instance: computed once */
    private static long SHALLOW_SIZE_OF = -1;

    public final String locale;

    public final String roleName;

    public final String schemaName;

    public final String schemaId;

    public final long schemaRefreshTimestamp;

    public final String schemaRefreshTime;

    public final String schemaPermsId;

    public final String mdxHash;

    public final long requestExecTimestamp;

    public final long requestId;

    public final String requestExecTime;

    /* estimated memory footprint of this instance */
    private final long sizeOf;

    /**
     * schemaRefreshTime must be non-null because getTime() is called on it. Both the raw
     * millisecond value and a formatted string are kept: the millisecond value is what
     * assertConsistency compares, the string is what logs and headers show.
     */
    public OlapResultStoreInformation(String locale, String roleName, String schemaName, String schemaId, Date schemaRefreshTime, String schemaPermsId, String mdxHash, long requestId)
    {
        this.locale = locale;
        this.roleName = roleName;
        this.schemaName = schemaName;
        this.schemaId = schemaId;
        this.schemaRefreshTimestamp = schemaRefreshTime.getTime();
        this.schemaRefreshTime = CdTimeUtils.formatServerTimeForRequest(schemaRefreshTime);
        this.schemaPermsId = schemaPermsId;
        this.mdxHash = mdxHash;
        this.requestId = requestId;

        // One Date supplies both the timestamp and its formatted text, so the two always describe
        // the same instant.
        Date now = new Date();
        this.requestExecTimestamp = now.getTime();
        this.requestExecTime = CdTimeUtils.formatServerTimeForRequest(now);

        // The estimate is the shallow size plus the size of each of the eight String fields. The
        // long fields are already inside the shallow size, so they are not added separately.
        long tmp = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        tmp += CdRamUsageEstimator.sizeOf(this.locale);
        tmp += CdRamUsageEstimator.sizeOf(this.roleName);
        tmp += CdRamUsageEstimator.sizeOf(this.schemaName);
        tmp += CdRamUsageEstimator.sizeOf(this.schemaId);
        tmp += CdRamUsageEstimator.sizeOf(this.schemaRefreshTime);
        tmp += CdRamUsageEstimator.sizeOf(this.schemaPermsId);
        tmp += CdRamUsageEstimator.sizeOf(this.mdxHash);
        tmp += CdRamUsageEstimator.sizeOf(this.requestExecTime);
        this.sizeOf = tmp;
    }

    public long sizeOf()
    {
        return sizeOf;
    }

    /**
     * Formats the name followed by the id in parentheses; for example, name "Sales" and id "42"
     * give "Sales(42)".
     */
    public String schemaInfo()
    {
        return schemaName + '(' + schemaId + ')';
    }

    /**
     * Same pattern as schemaInfo(): the formatted refresh time, then its millisecond value in
     * parentheses.
     */
    public String schemaRefresh()
    {
        return schemaRefreshTime + '(' + schemaRefreshTimestamp + ')';
    }

    /**
     * Writes this instance's fields as info lines under the prefix, then one debug line on the MDX
     * evaluation logger that also carries the request id. The overload is chosen at compile time.
     * An argument whose static type is OlapResultStoreInformation selects the comparison overload
     * below instead, and so does a null literal.
     */
    public void log(Logger logger, String prefix, Object result)
    {
        logger.info(prefix + " ------------------------------------------------------------------------------------ ");
        logger.info(prefix + "              locale: " + locale);
        logger.info(prefix + "           role name: " + roleName);
        logger.info(prefix + "         schema name: " + schemaInfo());
        logger.info(prefix + " schema refresh time: " + schemaRefreshTime + " (" + schemaRefreshTimestamp + ')');
        logger.info(prefix + "        schema perms: " + schemaPermsId);
        logger.info(prefix + "            mdx hash: " + mdxHash);

        // Only a statement data set contributes extra text; any other result, including null,
        // leaves the suffix empty.
        String extraInfo = "";
        if (result instanceof OlapResStatementDataSet) {
            OlapResStatementDataSet res = (OlapResStatementDataSet) result;
            extraInfo = res.logInfo();
        }

        OlapLoggers.MDX_EVALUATION_INFO.debug(
                                              "MDX"
                                              + " request:" + requestId
                                              + " locale:" + locale
                                              + " role:" + roleName
                                              + " schema:" + schemaName
                                              + " schemaId:" + schemaId
                                              + " schemaRefreshTime:" + schemaRefreshTime
                                              + " schemaPerms:" + schemaPermsId
                                              + " mdxHash:" + mdxHash
                                              // extra
                                              + extraInfo
        );
    }

    /**
     * Prints each field as "this vs current"; nothing is logged when current is null. Request id
     * and execution time are not shown.
     */
    public void log(Logger logger, String prefix, @Nullable OlapResultStoreInformation current)
    {
        if (current == null) {
            return;
        }

        logger.info(prefix + " ------------------------------------------------------------------------------------ ");
        logger.info(prefix + "              locale: " + locale + " vs " + current.locale);
        logger.info(prefix + "           role name: " + roleName + " vs " + current.roleName);
        logger.info(prefix + "         schema name: " + schemaInfo() + " vs " + current.schemaInfo());
        logger.info(prefix + " schema refresh time: " + schemaRefresh() + " vs " + current.schemaRefresh());
        logger.info(prefix + "        schema perms: " + schemaPermsId + " vs " + current.schemaPermsId);
        logger.info(prefix + "            mdx hash: " + mdxHash + " vs " + current.mdxHash);
    }

    /**
     * Compares fields in a fixed order and reports only the first mismatch, because the checks
     * form an else-if chain; a null current is skipped. The refresh is compared by timestamp
     * rather than by its formatted text. Request id and execution time are not compared.
     */
    public void assertConsistency(Logger logger, String prefix, @Nullable OlapResultStoreInformation current)
    {
        if (current == null) {
            return;
        }

        if (!locale.equals(current.locale)) {
            assertOnError(logger, prefix, "locale", locale, current.locale);
        }
        else if (!roleName.equals(current.roleName)) {
            assertOnError(logger, prefix, "roleName", roleName, current.roleName);
        }
        else if (!schemaName.equals(current.schemaName)) {
            assertOnError(logger, prefix, "schemaName", schemaName, current.schemaName);
        }
        else if (!schemaId.equals(current.schemaId)) {
            assertOnError(logger, prefix, "schemaId", schemaId, current.schemaId);
        }
        else if (schemaRefreshTimestamp != current.schemaRefreshTimestamp) {
            assertOnError(logger, prefix, "schemaRefreshTimestamp", schemaRefreshTimestamp, current.schemaRefreshTimestamp);
        }
        else if (!schemaPermsId.equals(current.schemaPermsId)) {
            assertOnError(logger, prefix, "schemaPermsId", schemaPermsId, current.schemaPermsId);
        }
        else if (!mdxHash.equals(current.mdxHash)) {
            assertOnError(logger, prefix, "mdxHash", mdxHash, current.mdxHash);
        }
    }

    /**
     * This instance's value is labelled actual and the other instance's value expected. The error
     * is always logged; an exception is thrown only when the test flag is set, so otherwise a
     * mismatch produces just a log line.
     */
    private void assertOnError(Logger logger, String prefix, String field, Object actual, Object expected)
    {
        String message = prefix + " cache consistency error for [" + field + "] [actual:" + actual + "] [expected:" + expected + ']';

        logger.error(message);
        if (CdTestUtils.MDX_RESULT_CACHE_ASSERT_CONSISTENCY_ON_ERROR) {
            throw new RuntimeException(message);
        }
    }

    /**
     * Appends eleven cache_ pairs to the given list, which is changed in place and returned, or to
     * a new list when null is passed. Calling it twice on the same list adds the pairs twice.
     */
    public List<CdStrPair> createQueryProperties(@Nullable List<CdStrPair> properties)
    {
        if (properties == null) {
            properties = new ArrayList<>();
        }

        properties.add(new CdStrPair("cache_requestId", String.valueOf(requestId)));
        properties.add(new CdStrPair("cache_requestExecTimestamp", String.valueOf(requestExecTimestamp)));
        properties.add(new CdStrPair("cache_requestExecTime", requestExecTime));
        properties.add(new CdStrPair("cache_locale", locale));
        properties.add(new CdStrPair("cache_roleName", roleName));
        properties.add(new CdStrPair("cache_schemaName", schemaName));
        properties.add(new CdStrPair("cache_schemaId", schemaId));
        properties.add(new CdStrPair("cache_schemaRefreshTimestamp", String.valueOf(schemaRefreshTimestamp)));
        properties.add(new CdStrPair("cache_schemaRefreshTime", schemaRefreshTime));
        properties.add(new CdStrPair("cache_schemaPerms", schemaPermsId));
        properties.add(new CdStrPair("cache_mdxHash", mdxHash));
        return properties;
    }

    /**
     * Sets eight headers: a constant marker that the answer came from the cache, plus seven
     * context fields. Request id and execution timestamps are not sent. setHeader replaces any
     * earlier value of the same name.
     */
    public void setResponseHeaders(HttpServletResponse response)
    {
        response.setHeader("ic3-exec-from-cache", "true");
        response.setHeader("ic3-exec-locale", locale);
        response.setHeader("ic3-exec-roleName", roleName);
        response.setHeader("ic3-exec-schemaName", schemaName);
        response.setHeader("ic3-exec-schemaId", schemaId);
        response.setHeader("ic3-exec-schemaRefreshTime", schemaRefreshTime);
        response.setHeader("ic3-exec-schemaPerms", schemaPermsId);
        response.setHeader("ic3-exec-mdxHash", mdxHash);
    }
}
