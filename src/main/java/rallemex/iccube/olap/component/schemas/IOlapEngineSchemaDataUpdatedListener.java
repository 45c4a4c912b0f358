/*
 * Listener notified with the name of a schema whose data was updated.
 */
package rallemex.iccube.olap.component.schemas;

import rallemex.iccube.common.OlapListener;

public interface IOlapEngineSchemaDataUpdatedListener extends OlapListener
{
    void onSchemaDataUpdated( String schemaName );
}
