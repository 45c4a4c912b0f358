package rallemex.iccube.pub.principal;

import rallemex.iccube.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.iccube.pub.tenant.OlapTenant;

import java.security.Principal;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * An authenticated user: its name, its role and, when the authentication service has set them, its
 * tenant, locale and authentication info (e.g. request headers the principal must keep matching).
 * <p>
 * An on-the-fly principal carries the description of its on-the-fly role: the role names then come
 * from that description, and its role is derived from the template role.
 */
public class OlapPrincipal implements Principal {

    /**
     * Compared case-sensitively with the template role name.
     */
    private static final String ADMINISTRATOR_ROLE = "administrator";

    private final String name;

    private final String roleName;

    @Nullable
    private final IOlapOnTheFlyRoleDescription<?> onTheFlyRoleDescription;

    /**
     * Volatile because resetTenant may replace the tenant while other threads read it. This is the
     * only field that can change.
     */
    @Nullable
    private volatile OlapTenant tenant;

    @Nullable
    private final Locale locale;

    @Nullable
    private final Map<String, String> authInfo;

    /**
     * When an on-the-fly description is given, the role getters ignore roleName and read the
     * description instead.
     */
    public OlapPrincipal(String name,
                         String roleName,
                         @Nullable IOlapOnTheFlyRoleDescription<?> onTheFlyRoleDescription,
                         @Nullable OlapTenant tenant,
                         @Nullable Locale locale,
                         @Nullable Map<String, String> authInfo) {
        this.name = name;
        this.roleName = roleName;
        this.onTheFlyRoleDescription = onTheFlyRoleDescription;
        this.tenant = tenant;
        this.locale = locale;
        this.authInfo = authInfo;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * For an on-the-fly principal, the (generated) name of its on-the-fly role.
     */
    public String getRoleName() {
        return onTheFlyRoleDescription != null ? onTheFlyRoleDescription.getRoleName() : roleName;
    }

    /**
     * The role an on-the-fly role is derived from; the role itself otherwise.
     */
    public String getTemplateRoleName() {
        return onTheFlyRoleDescription != null ? onTheFlyRoleDescription.getTemplateRoleName() : roleName;
    }

    public String getRoleNameForMdxExecutionProfile() {
        // The role whose MDX execution profile applies. For an on-the-fly principal the
        // description decides which one that is.
        return onTheFlyRoleDescription != null ? onTheFlyRoleDescription.getRoleNameForMdxExecutionProfile() : roleName;
    }

    public boolean isOnTheFly() {
        return onTheFlyRoleDescription != null;
    }

    @Nullable
    public IOlapOnTheFlyRoleDescription<?> getOnTheFlyRoleDescription() {
        return onTheFlyRoleDescription;
    }

    /**
     * An on-the-fly principal is an administrator when its template role is.
     */
    public boolean isAdministrator() {
        return ADMINISTRATOR_ROLE.equals(getTemplateRoleName());
    }

    /**
     * A principal of the server itself (not a user); it does not count as a user.
     */
    public boolean isInternal() {
        return false;
    }

    @Nullable
    public OlapTenant getTenant() {
        return tenant;
    }

    @Nullable
    public String getTenantName() {
        // The field is read once into a local, so a concurrent resetTenant cannot null it between
        // the check and the call.
        final OlapTenant tenant = this.tenant;
        return tenant != null ? tenant.getName() : null;
    }

    /**
     * Passing null removes the tenant, and getTenantName then returns null.
     */
    public void resetTenant(@Nullable OlapTenant tenant) {
        this.tenant = tenant;
    }

    @Nullable
    public Locale getLocale() {
        return locale;
    }

    @Nullable
    public Map<String, String> getAuthInfo() {
        // Returned as held, not copied. It is null when the authentication service set none.
        return authInfo;
    }

    /**
     * Example: "[user:bob] [role:sales] [tenant:acme]".
     */
    public String logInfo() {
        // Uses getRoleName, so an on-the-fly principal logs its generated role name rather than
        // its template role.
        return "[user:" + name + "] [role:" + getRoleName() + "]" + OlapTenant.info(tenant);
    }

    @Override
    public String toString() {
        return logInfo();
    }
}
