/*
 * Callback invoked with a schema factory file; it returns a boolean to the iterating code.
 */
package rallemex.iccube.olap.component.schemas;

import java.io.File;

public interface IOlapSchemaFactoryFileAction
{
    boolean onSchemaFactoryFile( File file );
}
