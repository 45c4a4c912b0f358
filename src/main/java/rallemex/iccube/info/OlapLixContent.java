/*
 * Holds a license's attributes in an insertion-ordered map built from two parallel arrays, and
 * answers each query by looking up one fixed attribute name. The private readers share that map:
 * getString turns any value into its toString text, getInteger accepts only Number values, getInt
 * turns a missing or non-numeric value into 0, and is() is true only for Boolean.TRUE. Feature
 * flags, limits, ports and the version range are thin wrappers over these readers, so an absent
 * attribute reads as unavailable, zero or null. Dates, booleans and byte code are read by direct
 * casts, and the class and filter byte code keys are the requested name behind a prefix.
 */
package rallemex.iccube.info;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.version.CdVersion;
import rallemex.iccube.pub.authentication.IOlapAuthenticationService;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The content of a license: named attributes (the name at index i of the first array, the value at
 * index i of the second one). An attribute that is not there grants nothing: its feature is not
 * available, its limit is zero and its value is null.
 * <p>
 * The byte code of the classes and filters a license carries are the attributes named
 * "class:" and "filter:" followed by the class name.
 */
public class OlapLixContent {

    /**
     * The ping setting meaning that no ping is sent.
     */
    public static final String pingOff = "off";

    /**
     * Joined to a class name, these prefixes form the keys under which byte code is stored;
     * hasFilters looks for keys that start with the filter one.
     */
    private static final String CLASS_PREFIX = "class:";
    private static final String FILTER_PREFIX = "filter:";

    /**
     * The LinkedHashMap keeps the order of the names array; a name given twice keeps its first
     * position but takes its last value.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public OlapLixContent(Object[] names, Object[] values) {
        // Each name becomes a key through String.valueOf, so a null name is the key "null"; with 3
        // names and 2 values the third attribute is null, and values beyond the names are ignored.
        for (int idx = 0; idx < names.length; idx++) {
            attributes.put(String.valueOf(names[idx]), idx < values.length ? values[idx] : null);
        }
    }

    public String getUuid() {
        return getString("uuid");
    }

    public boolean isMissing() {
        return false;
    }

    public Integer getMajor() {
        return getInteger("major");
    }

    public Integer getMinor() {
        return getInteger("minor");
    }

    public Integer getPatch() {
        return getInteger("patch");
    }

    public String getSubject() {
        return getString("subject");
    }

    /**
     * A direct cast: a missing attribute gives null, a value that is not a Date throws
     * ClassCastException.
     */
    public Date getIssued() {
        return (Date) attributes.get("issued");
    }

    public String getType() {
        return getString("type");
    }

    public String getInformation() {
        return getString("information");
    }

    public String getHolderNameX() {
        return getString("holderName");
    }

    /**
     * Null means no end date.
     */
    @Nullable
    public Date getNotAfter() {
        return (Date) attributes.get("notAfter");
    }

    public boolean hasExpired() {
        // Uses the current clock; the rule itself is in hasExpired(Date).
        return hasExpired(new Date());
    }

    public boolean hasExpired(Date now) {
        final Date notAfter = getNotAfter();
        // Expired only strictly after notAfter, so at exactly the end instant the license still
        // holds; with no end date it never expires.
        return notAfter != null && now.after(notAfter);
    }

    public boolean isSslAvailable() {
        return is("ssl");
    }

    @Nullable
    public Integer getSslPort() {
        return getInteger("sslPort");
    }

    @Nullable
    public Integer getHttpPort() {
        return getInteger("httpPort");
    }

    @Nullable
    public String getHttpHost() {
        return getString("httpHost");
    }

    /**
     * Limits read through getInt, so a missing or non-numeric limit is 0.
     */
    public int getUserLimit() {
        return getInt("userLimit");
    }

    public int getCoreLimit() {
        return getInt("coreLimit");
    }

    public int getMemoryLimit() {
        return getInt("memoryLimit");
    }

    public String getPing() {
        final String ping = getString("ping");
        // A missing ping falls back to pingOff, so callers never get null here.
        return ping != null ? ping : pingOff;
    }

    /**
     * The authentication services a license allows are listed (by class name) in its
     * "authenticationServices" attribute.
     */
    public boolean isAuthenticationServiceAvailable(IOlapAuthenticationService svc) {
        final Object services = attributes.get("authenticationServices");
        // Only an Object[] attribute is searched; any other shape, a List included, grants no
        // service.
        if (services instanceof Object[] names) {
            for (Object name : names) {
                // Matches the exact class name of the runtime class, so a subclass of a listed
                // service matches only when it is listed itself.
                if (svc.getClass().getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The version must lie within the minimum and maximum versions, when given (e.g. "8.4" accepts
     * "8.4.2" and "9.0", not "8.3.9").
     */
    public boolean isServerVersionAvailable(CdVersion version) {
        final String min = getServerVersionMin();
        final String max = getServerVersionMax();
        // Both bounds are inclusive: with min "8.4", "8.4.0" compares 8=8, 4=4, 0 against a padded
        // 0, so it is accepted; with max "9.0", "9.0.5" compares 5 against 0 and is refused.
        return (min == null || compareVersions(version.asString(), min) >= 0)
                && (max == null || compareVersions(version.asString(), max) <= 0);
    }

    @Nullable
    public String getServerVersionMin() {
        return getString("serverVersionMin");
    }

    @Nullable
    public String getServerVersionMax() {
        return getString("serverVersionMax");
    }

    @Nullable
    public String getPoweredBy() {
        return getString("poweredBy");
    }

    @Nullable
    public String getPoweredByX() {
        return getString("poweredByX");
    }

    @Nullable
    public Boolean getDocsDb() {
        // Unlike is(), a missing attribute gives null here rather than false.
        return (Boolean) attributes.get("docsDb");
    }

    @Nullable
    public byte[] getByteCode(String name) {
        // Missing byte code gives null; a value that is not a byte array throws
        // ClassCastException.
        return (byte[]) attributes.get(CLASS_PREFIX + name);
    }

    public boolean hasFilters() {
        // Scans every key, as filters are stored under their own names with no separate list.
        for (String name : attributes.keySet()) {
            if (name.startsWith(FILTER_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    public byte[] getFilterByteCode(String name) {
        return (byte[]) attributes.get(FILTER_PREFIX + name);
    }

    public boolean isGviAvailable() {
        return is("gvi");
    }

    public boolean isReportServerAvailable() {
        return is("reportServer");
    }

    public boolean isPrintServerAvailable() {
        return is("printServer");
    }

    public boolean isFastEngineAvailable() {
        return is("fastEngine");
    }

    public boolean isSimultaneousMdxQueryAvailable() {
        return is("simultaneousMdxQuery");
    }

    public boolean isMultithreadedMdxQueryAvailable() {
        return is("multithreadedMdxQuery");
    }

    public boolean isRealTimeAvailable() {
        return is("realTime");
    }

    public boolean isIncrLoadAvailable() {
        return is("incrLoad");
    }

    public int getIncrLoadCountPerDayLimit() {
        return getInt("incrLoadCountPerDayLimit");
    }

    public boolean isAsyncLoadReadAvailable() {
        return is("asyncLoadRead");
    }

    public boolean isAsyncLoadProcAvailable() {
        return is("asyncLoadProc");
    }

    public boolean isTablePartitioningAvailable() {
        return is("tablePartitioning");
    }

    public boolean isIndexPartitioningAvailable() {
        return is("indexPartitioning");
    }

    public boolean isFactsPartitioningAvailable() {
        return is("factsPartitioning");
    }

    public boolean isAllDataSourcesAvailable() {
        return is("allDataSources");
    }

    public boolean isDiscussionsAvailable() {
        return is("discussions");
    }

    public boolean isMmapFactsAvailable() {
        return is("mmapFacts");
    }

    public boolean isAccessRightsAvailable() {
        return is("accessRights");
    }

    public boolean isPerspectiveAvailable() {
        return is("perspective");
    }

    public boolean isWriteBackAvailable() {
        return is("writeBack");
    }

    public boolean isOfflineCubesAvailable() {
        return is("offlineCubes");
    }

    public boolean isManagementApiAvailable() {
        return is("managementApi");
    }

    public boolean isSchedulerAvailable() {
        return is("scheduler");
    }

    public boolean isNotificationAvailable() {
        return is("notification");
    }

    public boolean isMonitoringAvailable() {
        return is("monitoring");
    }

    public boolean isResultCacheAvailable() {
        return is("resultCache");
    }

    public boolean isNonEmptyCacheAvailable() {
        return is("nonEmptyCache");
    }

    public boolean isVectorParallelSortAvailable() {
        return is("vectorParallelSort");
    }

    public boolean isBackupAvailable() {
        return is("backup");
    }

    public boolean isDocsDbAvailable() {
        return is("docsDbAvailable");
    }

    public boolean isTimeoutAvailable() {
        return is("timeout");
    }

    public boolean isMultiTenantAvailable() {
        return is("multiTenant");
    }

    public boolean isCommunity() {
        return is("community");
    }

    public boolean isPayingLicense() {
        return is("payingLicense");
    }

    /**
     * The main information of the license, as translated label and value, in display order.
     */
    public Map<String, String> createInfos(CdBabylonService babylon) {
        // LinkedHashMap keeps the display order; if two keys translate to the same label, the
        // later value replaces the earlier one in its first position.
        final Map<String, String> infos = new LinkedHashMap<>();
        infos.put(babylon.translate("licenseSubject"), getSubject());
        infos.put(babylon.translate("licenseHolder"), getHolderNameX());
        infos.put(babylon.translate("licenseType"), getType());
        // A missing issued date shows as the text "null", while a missing end date below shows as
        // "-".
        infos.put(babylon.translate("licenseIssued"), String.valueOf(getIssued()));
        final Date notAfter = getNotAfter();
        infos.put(babylon.translate("licenseNotAfter"), notAfter != null ? notAfter.toString() : "-");
        infos.put(babylon.translate("licenseCommunity"), babylon.translateYesNo(isCommunity()));
        infos.put(babylon.translate("licenseUserLimit"), String.valueOf(getUserLimit()));
        infos.put(babylon.translate("licenseCoreLimit"), String.valueOf(getCoreLimit()));
        infos.put(babylon.translate("licenseInformation"), getInformation());
        return infos;
    }

    @Nullable
    private String getString(String name) {
        final Object value = attributes.get(name);
        // Any value is accepted, so a numeric attribute reads as its decimal text.
        return value != null ? value.toString() : null;
    }

    @Nullable
    private Integer getInteger(String name) {
        final Object value = attributes.get(name);
        // A String such as "5" gives null; intValue truncates a fractional value (2.9 gives 2) and
        // wraps a long outside the int range.
        return value instanceof Number number ? number.intValue() : null;
    }

    private int getInt(String name) {
        final Integer value = getInteger(name);
        return value != null ? value : 0;
    }

    private boolean is(String name) {
        // Only a Boolean true counts; the String "true" or a missing attribute gives false.
        return Boolean.TRUE.equals(attributes.get(name));
    }

    /**
     * Compares dot-separated versions part by part (e.g. "8.10" is after "8.9"); a part that is not
     * a number counts as 0.
     */
    private static int compareVersions(String version, String other) {
        // Splits on a literal dot; String.split drops trailing empty parts, so "8.4." reads as
        // "8.4".
        final String[] parts = version.split("\\.");
        final String[] otherParts = other.split("\\.");
        // Runs to the longer version, so the shorter one is padded with zeros and "8.4" equals
        // "8.4.0".
        for (int idx = 0; idx < Math.max(parts.length, otherParts.length); idx++) {
            // Parts compare as numbers, not text: for "8.10" against "8.9", 10 > 9 puts it after.
            final int cmp = Integer.compare(versionPart(parts, idx), versionPart(otherParts, idx));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int idx) {
        // A part past the end of a shorter version counts as 0.
        if (idx >= parts.length) {
            return 0;
        }
        try {
            // Trimmed before parsing, so " 4" reads as 4, while a part such as "4a" fails and
            // counts as 0.
            return Integer.parseInt(parts[idx].trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
