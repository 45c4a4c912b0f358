/*
 * Cached-table row type that also gives access to an OlapBuilderContext.
 */
package rallemex.iccube.builder.model.impl.view.javascript.tablecache;

import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.pub.view.IOlapCachedTableRow;

public interface IOlapCachedTableRowWrapper extends IOlapCachedTableRow {
    OlapBuilderContext context();
}
