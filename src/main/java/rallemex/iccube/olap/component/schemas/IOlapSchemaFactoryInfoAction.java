/*
 * Callback given schema factory info; getAllSchemaNames returns false from it once its limit is
 * reached.
 */
package rallemex.iccube.olap.component.schemas;

public interface IOlapSchemaFactoryInfoAction
{
    boolean onSchemaFactoryInfo( OlapSchemaFactoryInfo info );
}
