/*
 * Marker type for connections used by JSON tables; it adds nothing.
 */
package rallemex.iccube.builder.datasource.json.base;

import rallemex.iccube.builder.model.def.IOlapBuilderConnection;

public interface IOlapBuilderJsonConnection extends IOlapBuilderConnection {
}
