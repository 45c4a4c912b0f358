/*
 * Stateless singleton: the private constructor leaves INSTANCE as its only instance.
 */
package rallemex.iccube.olap.component.context;

public class OlapMultiTenantConfiguration {
    public static final OlapMultiTenantConfiguration INSTANCE = new OlapMultiTenantConfiguration();

    private OlapMultiTenantConfiguration() {
    }
}
