/*
 * Holds a tenant's name and the directory name used for it, defaulting the directory to the name
 * when none is given. The static info helper builds a log suffix that is empty for a null tenant.
 */
package rallemex.iccube.pub.tenant;

import rallemex.common.utils.CdStringUtils;

import org.jetbrains.annotations.Nullable;

public class OlapTenant {
    public static final String NO_TENANT_KEY = "$IC3_NO_TENANT_KEY$";

    private final String name;
    private final String directory;

    public OlapTenant(String name) {
        this(name,null);
    }

    public OlapTenant(String name, String directory) {
        this.name = name;
        // A directory that fails CdStringUtils.isNotNullAndNotBlank, such as null, falls back to
        // the name, so new OlapTenant("sales") has directory "sales".
        this.directory = CdStringUtils.isNotNullAndNotBlank(directory) ? directory : name;
    }

    public static String info(@Nullable OlapTenant tenant) {
        return tenant!=null ? " [tenant:" + tenant.getName() + "]" : "";
    }

    public String getName() {
        return name;
    }

    public String getDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return name;
    }
}
