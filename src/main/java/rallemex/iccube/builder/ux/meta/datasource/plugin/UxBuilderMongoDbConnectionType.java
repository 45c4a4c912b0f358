/*
 * Form model holding the chosen connection type, either form based or connection string only;
 * CONNECTION_TYPE pairs this class with the property name "connectionType".
 */
package rallemex.iccube.builder.ux.meta.datasource.plugin;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;

public class UxBuilderMongoDbConnectionType {
  public static final CdProperty CONNECTION_TYPE = new CdReadWriteProperty( UxBuilderMongoDbConnectionType.class,
                                                                             "connectionType" );

  private ConnectionType connectionType;

  /**
   * Leaves connectionType null, so getConnectionType returns null until the field is filled.
   */
  public UxBuilderMongoDbConnectionType() {
  }

  public UxBuilderMongoDbConnectionType(ConnectionType authorizationType) {
    this.connectionType = authorizationType;
  }

  public ConnectionType getConnectionType() {
    return connectionType;
  }

  public static enum ConnectionType {
    FormBased,
    ConnectionStringOnly
  }
}
