/*
 * Resolves where a tenant's home directory lives, and rewrites a few web asset files so their
 * cache-busting query strings carry the tenant name. For tenant definitions, the home is the
 * stored directory, or the name when none is set, placed under the multi-tenant directory. The
 * root-checked variants build that path through OlapFileSystem over the directories' VFS, while
 * the UX variant joins the paths directly. Reporting files are copied to a uniquely named temp
 * file and edited there, while dashboard files are rewritten in memory and returned as a new
 * stream. A file whose base name is not on the matching list yields null.
 */
package rallemex.iccube.tenants;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdHtmlUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.directories.OlapDirectoriesResolved;
import rallemex.iccube.directories.OlapDirectoriesResolvedNotSuperAdminException;
import rallemex.iccube.fs.OlapFile;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.olap.loggers.OlapLoggers;
import rallemex.iccube.pub.tenant.OlapTenant;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jetbrains.annotations.Nullable;

public abstract class OlapTenantUtils {
    /**
     * These sets hold base names, not paths, because callers' names are first stripped with
     * FilenameUtils.getName.
     */
    private static final Set<String> REPORTING_FILES = new HashSet<>();
    private static final Set<String> DASHBOARDS_FILES;

    static {
        REPORTING_FILES.add("ic3report.html");
        REPORTING_FILES.add("ic3report-dev.html");
        REPORTING_FILES.add("ic3bootstrap.js");
        REPORTING_FILES.add("ic3bootstrap-dev.js");
    }

    static {
        DASHBOARDS_FILES = new HashSet<>();
        DASHBOARDS_FILES.add("index.html");
        DASHBOARDS_FILES.add("main.js");
        DASHBOARDS_FILES.add("remoteEntry.js");
    }

    private OlapTenantUtils() {
    }

    /**
     * Falls back to the name when CdStringUtils.isNullOrBlank accepts the stored directory; for
     * example, name "acme" with no directory gives "acme".
     */
    public static String getDirectory(OlapTenantDefinition tenant) {
        String dir = tenant.getDirectory();
        if (CdStringUtils.isNullOrBlank(dir)) {
            dir = tenant.getName();
        }
        return dir;
    }

    public static File getHomeDirectory(OlapDirectoriesResolved directories, OlapTenant tenant) throws OlapDirectoriesResolvedNotSuperAdminException {
        directories.assertRoot();

        String dir = tenant.getDirectory();
        File tenants = directories.getMultiTenantDirectory();
        OlapFile file = OlapFileSystem.createFileSystem(directories.getVfs(), tenants)
            .create(dir);

        return file.__getUnderlying();
    }

    public static File getHomeDirectory(OlapDirectoriesResolved directories, OlapTenantDefinition tenant) throws OlapDirectoriesResolvedNotSuperAdminException {
        directories.assertRoot();
        String dir = getDirectory(tenant);
        File tenants = directories.getMultiTenantDirectory();
        OlapFile file = OlapFileSystem.createFileSystem(directories.getVfs(), tenants)
            .create(dir);

        return file.__getUnderlying();
    }

    /**
     * Skips assertRoot and the VFS, so it yields a plain path for display without needing root
     * access.
     */
    public static File getHomeDirectoryForUX(OlapDirectoriesResolved directories, OlapTenantDefinition tenant) {
        String dir = getDirectory(tenant);
        File tenants = directories.getMultiTenantDirectory();
        return new File(tenants, dir);
    }

    /**
     * Only the base name counts, so "a/b/ic3report.html" matches and the temp file is named from
     * "ic3report.html".
     */
    @Nullable
    public static File fixReportingFile(File tmpDirectory, String tenantName, String name, InputStream file) throws IOException {
        String baseName = FilenameUtils.getName(name);
        if (!REPORTING_FILES.contains(baseName)) {
            return null;
        }
        return fixFileForTenant(tmpDirectory, tenantName, baseName, file);
    }

    private static File fixFileForTenant(File tmpDirectory, String tenantName, String name, InputStream in) throws IOException {
        // Prefixing the tenant name keeps temp copies for different tenants apart; the file is
        // removed when the JVM exits.
        File tmp = ensureUniqueness(new File(tmpDirectory, CdVFileSystem.toFileName(tenantName + "_" + name)));
        tmp.deleteOnExit();
        try (OutputStream out = new FileOutputStream(tmp)) {
            IOUtils.copyLarge(in, out);
        }
        catch (IOException ex) {
            OlapLoggers.DOC_REPOSITORY.error("[docs] fixing REPORTING file error [" + name + "] : " + ex.getMessage(), ex);
            throw new IOException("[docs] fixing REPORTING file error [" + name + "]", ex);
        }

        // fix content
        Path path = tmp.toPath();
        Charset charset = StandardCharsets.UTF_8;
        String content = new String(Files.readAllBytes(path), charset);
        // Inserts the escaped tenant name after every "?v=", so for tenant "acme", "ic3.js?v=12"
        // becomes "ic3.js?v=acme12".
        content = content.replace("?v=", "?v=" + CdHtmlUtils.escapeAttribute(tenantName));
        Files.write(path, content.getBytes(charset));
        return tmp;
    }

    /**
     * Appends _1, _2 and so on after the full name, extension included, until the name is free; if
     * x exists, x_1 is tried next, then x_2.
     */
    private static File ensureUniqueness(File file) {
        File parent = file.getParentFile();
        String name = file.getName();

        File uniqueFile = file;
        int count = 1;
        while (uniqueFile.exists()) {
            uniqueFile = new File(parent, name + "_" + count);
            count++;
        }
        return uniqueFile;
    }

    /**
     * Unlike the reporting path, nothing is written to disk; the whole content is read into memory
     * as UTF-8.
     */
    @Nullable
    public static InputStream fixDashboardsFile(String tenantName, String name, InputStream file) throws IOException {
        final String baseName = FilenameUtils.getName(name);
        if (!DASHBOARDS_FILES.contains(baseName)) {
            return null;
        }
        return doFixDashboardsFile(tenantName, baseName, file);
    }

    private static InputStream doFixDashboardsFile(String tenantName, final String name, InputStream in) throws IOException {
        String content = IOUtils.toString(in, StandardCharsets.UTF_8);
        if ("index.html".equals(name)) {
            // For index.html, a regex matches the literal "app/main.js?", so for tenant "acme",
            // "app/main.js?h=1" becomes "app/main.js?acme_h=1". Other files get the same "acme_"
            // prefix after each "?t=".
            content = content.replaceAll("app/main\\.js\\?", "app/main.js?" + encoreUrlParameter(tenantName) + "_");
        }
        else {
            content = content.replace("?t=", "?t=" + encoreUrlParameter(tenantName) + "_");
        }
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    // URL-encodes the value by building "t=<value>" and dropping the "t=" prefix
    private static String encoreUrlParameter(String param) {
        try {
            URI uri = new URIBuilder()
                .addParameter("t", param)
                .build();

            String query = uri.getRawQuery();
            // substring(2) drops the two characters "t=" and keeps the encoded value; on a
            // URISyntaxException, the raw value is returned unencoded.
            return query.substring(2);
        }
        catch (URISyntaxException ex) {
            OlapLoggers.GENERAL.warn("encoreUrlParameter [" + param + "] error", ex);
            return param;
        }
    }
}
