/*
 * Pairs an application name with the feature names a role may use in it. The list is stored as the
 * reference passed in. toString prints the name, then " : ", then the list's own string form.
 */
package rallemex.iccube.authorization.permissions.applications;

import java.util.List;

public class OlapRoleApplicationFeaturePermissions {
    private final String appName;
    private final List<String> authorizedFeatureNames;

    public OlapRoleApplicationFeaturePermissions(String appName, List<String> authorizedFeatureNames) {
        this.appName = appName;
        this.authorizedFeatureNames = authorizedFeatureNames;
    }

    public String getAppName() {
        return appName;
    }

    public List<String> getAuthorizedFeatureNames() {
        return authorizedFeatureNames;
    }

    @Override
    public String toString() {
        return appName + " : " + authorizedFeatureNames;
    }
}
