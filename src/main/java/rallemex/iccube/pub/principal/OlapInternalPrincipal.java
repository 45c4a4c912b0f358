package rallemex.iccube.pub.principal;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The principal of a request the server runs on its own behalf (e.g. applying permissions); it has
 * no tenant and does not count as a user.
 */
public class OlapInternalPrincipal extends OlapPrincipal {

    public OlapInternalPrincipal(String name, String roleName, @Nullable Locale locale) {
        // Has no on-the-fly role, tenant or auth info, so every role getter returns roleName.
        super(name, roleName, null, null, locale, null);
    }

    @Override
    public boolean isInternal() {
        return true;
    }
}
