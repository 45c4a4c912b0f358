/*
 * Form model holding which of two authorization types is chosen; AUTHORIZATION_TYPE pairs this
 * class with the property name "authorizationType", the field that getAuthorizationTypeType
 * returns.
 */
package rallemex.iccube.builder.ux.meta.datasource.plugin;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

public class UxBuilderGADataSourceAuthorizationType {
  public static final CdProperty AUTHORIZATION_TYPE = new CdReadWriteProperty( UxBuilderGADataSourceAuthorizationType.class,
                                                                                "authorizationType" );

  private AuthorizationType authorizationType;

  /**
   * Leaves authorizationType null, so the getter returns null for a form built this way until the
   * field is filled.
   */
  public UxBuilderGADataSourceAuthorizationType() {
  }

  public UxBuilderGADataSourceAuthorizationType(AuthorizationType authorizationType) {
    this.authorizationType = authorizationType;
  }

  public AuthorizationType getAuthorizationTypeType() {
    return authorizationType;
  }

  public static enum AuthorizationType {
    ServiceAccount, WebToken
  }
}
