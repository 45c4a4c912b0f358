/*
 * Extension point the tenant manager calls to populate a docs-repository directory once it exists,
 * with a flag for installing the dashboard app.
 */
package rallemex.iccube.tenants;

import rallemex.iccube.directories.OlapDirectoriesResolved;

public abstract class OlapTenantHomeSetup {

    public abstract void setupDocsRepository(OlapDirectoriesResolved directories, boolean installDashboardApp);
}
