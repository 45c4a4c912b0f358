/*
 * Holds the Web Dashboards version and optional build timestamp, parsed from the lines of the
 * kit's app/index.html by OlapRuntime.getWebDashboardsVersion. parse scans every line, and a later
 * match overwrites an earlier one; a result is built only when a version was found. The two
 * getters format the pair for display and for ping use, and toString uses the display form.
 */
package rallemex.iccube.runtime;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * The class contains the name of the version of the Web Dashboards.
 */
public class OlapRuntimeDashboardsVersion {

    public final String version;

    @Nullable
    public final String timestamp;

    public OlapRuntimeDashboardsVersion(final String version, final @Nullable String timestamp) {
        this.version = version;
        this.timestamp = timestamp;
    }

    @Nullable
    public static OlapRuntimeDashboardsVersion parse(final List<String> lines) {
        String version = null;
        String timestamp = null;
        for (final String line : lines) {
            // either both meta tags (ic3_build_version / ic3_build_timestamp) on a single line,
            // or "ic3_build_version = ..." and "ic3_build_timestamp = ..." assignments
            if (line.contains("name=\"ic3_build_version\"") && line.contains("name=\"ic3_build_timestamp\"")) {
                // Each content attribute must come just before its name attribute, with the
                // version tag first; content="1.2" name="ic3_build_version" ... content="b7"
                // name="ic3_build_timestamp" gives version 1.2 and timestamp b7.
                final Pattern regexp = Pattern.compile("content=\"([^<>]*?)\" " + "name=\"ic3_build_version\".*content=\"([^<>]*?)\" " + "name=\"ic3_build_timestamp\"");
                final Matcher matcher = regexp.matcher(line);
                if (matcher.find()) {
                    version = matcher.group(1);
                    timestamp = matcher.group(2);
                }
            } else if (line.contains("ic3_build_version =")) {
                // Takes the first double-quoted value on the line, so ic3_build_version = "1.2";
                // yields 1.2.
                final Pattern regexp = Pattern.compile("\"(.*?)\"");
                final Matcher matcher = regexp.matcher(line);
                if (matcher.find()) {
                    version = matcher.group(1);
                }
            } else if (line.contains("ic3_build_timestamp =")) {
                final Pattern regexp = Pattern.compile("\"(.*?)\"");
                final Matcher matcher = regexp.matcher(line);
                if (matcher.find()) {
                    timestamp = matcher.group(1);
                }
            }
        }
        // A timestamp found without any version still yields null.
        if (version != null) {
            return new OlapRuntimeDashboardsVersion(version, timestamp);
        }
        return null;
    }

    /**
     * Returns the version name.
     */
    public String getVersionWithTimestamp() {
        if (timestamp != null) {
            // Version 1.2 with timestamp b7 gives "1.2 (b7)".
            return version + " (" + timestamp + ")";
        }
        return version;
    }

    /**
     * Returns the version name for optional use within ping.
     */
    public String getVersionWithTimestampEx() {
        if (timestamp != null) {
            // Version 1.2 with timestamp b7 gives "1.2+b7", with no spaces.
            return version + "+" + timestamp;
        }
        return version;
    }

    /**
     * The version name.
     */
    @Override
    public String toString() {
        return getVersionWithTimestamp();
    }

}
