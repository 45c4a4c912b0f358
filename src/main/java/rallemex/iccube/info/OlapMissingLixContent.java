/*
 * Supplies license content for when no license is present. instance returns a new anonymous
 * subclass on each call that reports itself as missing and community, not paying and never
 * expired. Every no-argument feature check named is...Available returns false, apart from the two
 * argument-taking checks, which accept anything. Numeric limits are Integer.MAX_VALUE for users
 * and cores, 512 for memory and 0 for daily incremental loads. Optional text, port and version
 * bounds are null.
 */
package rallemex.iccube.info;

import rallemex.common.version.CdVersion;
import rallemex.iccube.pub.authentication.IOlapAuthenticationService;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class OlapMissingLixContent extends OlapLixContent {

    /**
     * Private, so content is obtained only through instance; both arrays passed to the base class
     * are empty.
     */
    private OlapMissingLixContent() {
        super(new Object[] {}, new Object[] {});
    }

    public static OlapLixContent instance() {
        // A new object is created on each call, so two results are never the same instance.
        return new OlapMissingLixContent() {

            @Override
            public String getUuid() {
                // The same fixed text is returned for the uuid, subject, type, information and
                // holder name.
                return "icCube's Missing";
            }

            @Override
            public boolean isMissing() {
                // isMissing is true here, the flag that identifies this content.
                return true;
            }

            @Override
            public Integer getMajor() {
                // Major, minor and patch are all zero.
                return 0;
            }

            @Override
            public Integer getMinor() {
                return 0;
            }

            @Override
            public Integer getPatch() {
                return 0;
            }

            @Override
            public String getSubject() {
                return "icCube's Missing";
            }

            @Override
            public Date getIssued() {
                // A new Date is made per call, so the issue time is the moment of each call and
                // differs between calls.
                return new Date();
            }

            @Override
            public String getType() {
                return "icCube's Missing";
            }

            @Override
            public String getInformation() {
                return "icCube's Missing";
            }

            @Override
            public String getHolderNameX() {
                return "icCube's Missing";
            }

            @Override
            @Nullable
            public Date getNotAfter() {
                // No end date is given, and both hasExpired overloads return false whatever date
                // is passed, so this content never expires.
                return null;
            }

            @Override
            public boolean hasExpired() {
                return false;
            }

            @Override
            public boolean hasExpired(Date now) {
                return false;
            }

            @Override
            public boolean isSslAvailable() {
                // SSL is reported unavailable, and the SSL port, HTTP port and host below are all
                // null.
                return false;
            }

            @Override
            @Nullable
            public Integer getSslPort() {
                return null;
            }

            @Override
            @Nullable
            public Integer getHttpPort() {
                return null;
            }

            @Override
            @Nullable
            public String getHttpHost() {
                return null;
            }

            @Override
            public int getUserLimit() {
                // User and core limits are Integer.MAX_VALUE, so any int count is at most equal to
                // them.
                return Integer.MAX_VALUE;
            }

            @Override
            public int getCoreLimit() {
                return Integer.MAX_VALUE;
            }

            @Override
            public int getMemoryLimit() {
                // The memory limit is fixed at 512, unlike the two unbounded limits above.
                return 512;
            }

            @Override
            public String getPing() {
                // The ping setting is the base class's pingOff constant.
                return OlapLixContent.pingOff;
            }

            @Override
            public boolean isAuthenticationServiceAvailable(IOlapAuthenticationService svc) {
                // Every authentication service is accepted, whatever the argument.
                return true;
            }

            @Override
            public boolean isServerVersionAvailable(CdVersion version) {
                // Every server version is accepted, and the minimum and maximum bounds below are
                // null.
                return true;
            }

            @Override
            @Nullable
            public String getServerVersionMin() {
                return null;
            }

            @Override
            @Nullable
            public String getServerVersionMax() {
                return null;
            }

            @Override
            @Nullable
            public String getPoweredBy() {
                // The powered-by texts and the docs database setting are null rather than false or
                // empty.
                return null;
            }

            @Override
            @Nullable
            public String getPoweredByX() {
                return null;
            }

            @Override
            @Nullable
            public Boolean getDocsDb() {
                return null;
            }

            @Override
            @Nullable
            public byte[] getByteCode(String name) {
                // No byte code is supplied for any name; hasFilters is false, and no filter byte
                // code is supplied either.
                return null;
            }

            @Override
            public boolean hasFilters() {
                return false;
            }

            @Override
            @Nullable
            public byte[] getFilterByteCode(String name) {
                return null;
            }

            @Override
            public boolean isGviAvailable() {
                // From here on, each feature check returns false, so every feature gated by these
                // calls is off.
                return false;
            }

            @Override
            public boolean isReportServerAvailable() {
                return false;
            }

            @Override
            public boolean isPrintServerAvailable() {
                return false;
            }

            @Override
            public boolean isFastEngineAvailable() {
                return false;
            }

            @Override
            public boolean isSimultaneousMdxQueryAvailable() {
                return false;
            }

            @Override
            public boolean isMultithreadedMdxQueryAvailable() {
                return false;
            }

            @Override
            public boolean isRealTimeAvailable() {
                return false;
            }

            @Override
            public boolean isIncrLoadAvailable() {
                return false;
            }

            @Override
            public int getIncrLoadCountPerDayLimit() {
                // The daily incremental load count is 0, consistent with isIncrLoadAvailable
                // returning false.
                return 0;
            }

            @Override
            public boolean isAsyncLoadReadAvailable() {
                return false;
            }

            @Override
            public boolean isAsyncLoadProcAvailable() {
                return false;
            }

            @Override
            public boolean isTablePartitioningAvailable() {
                return false;
            }

            @Override
            public boolean isIndexPartitioningAvailable() {
                return false;
            }

            @Override
            public boolean isFactsPartitioningAvailable() {
                return false;
            }

            @Override
            public boolean isAllDataSourcesAvailable() {
                return false;
            }

            @Override
            public boolean isDiscussionsAvailable() {
                return false;
            }

            @Override
            public boolean isMmapFactsAvailable() {
                return false;
            }

            @Override
            public boolean isAccessRightsAvailable() {
                return false;
            }

            @Override
            public boolean isPerspectiveAvailable() {
                return false;
            }

            @Override
            public boolean isWriteBackAvailable() {
                return false;
            }

            @Override
            public boolean isOfflineCubesAvailable() {
                return false;
            }

            @Override
            public boolean isManagementApiAvailable() {
                return false;
            }

            @Override
            public boolean isSchedulerAvailable() {
                return false;
            }

            @Override
            public boolean isNotificationAvailable() {
                return false;
            }

            @Override
            public boolean isMonitoringAvailable() {
                return false;
            }

            @Override
            public boolean isResultCacheAvailable() {
                return false;
            }

            @Override
            public boolean isNonEmptyCacheAvailable() {
                return false;
            }

            @Override
            public boolean isVectorParallelSortAvailable() {
                return false;
            }

            @Override
            public boolean isBackupAvailable() {
                return false;
            }

            @Override
            public boolean isDocsDbAvailable() {
                return false;
            }

            @Override
            public boolean isTimeoutAvailable() {
                return false;
            }

            @Override
            public boolean isMultiTenantAvailable() {
                return false;
            }

            @Override
            public boolean isCommunity() {
                // Reported as community; isPayingLicense below returns false.
                return true;
            }

            @Override
            public boolean isPayingLicense() {
                return false;
            }

        };
    }

}
