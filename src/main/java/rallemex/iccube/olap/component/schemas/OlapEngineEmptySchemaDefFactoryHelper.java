/*
 * Schema definition helper that reports no schema factories at all. Because getFactoryFile returns
 * null, every definition-based lookup inherited from the abstract base returns an empty result,
 * and getPerspectiveCubeId returns null. Listing methods visit nothing and return empty
 * collections, and every requested schema counts as non-existing. Operations that would write,
 * delete or unmarshal a factory or snapshot throw a RuntimeException marked as an internal error,
 * so reaching them through this helper is treated as a usage mistake.
 */
package rallemex.iccube.olap.component.schemas;

import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.olap.schema.OlapSchema;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapEngineEmptySchemaDefFactoryHelper extends OlapEngineAbstractSchemaDefFactoryHelper
{
    @Nullable
    @Override
    public File getFactoryFile( String schema )
    {
        return null;
    }

    @Nullable
    @Override
    public String getSchemaName( File schemaFactoryFile )
    {
        return null;
    }

    @Nullable
    @Override
    public OlapSchemaFactoryInfo getFactoryInfo( File schemaFactoryFile )
    {
        return null;
    }

    @Override
    public void foreachSchemaFactoryFile( @Nullable FileFilter filter,
                                          IOlapSchemaFactoryFileAction action )
    {

    }

    @Override
    public void foreachSchemaFactoryInfo( IOlapSchemaFactoryInfoAction action )
    {

    }

    /**
     * The caller's own list comes back unchanged, because no schema has a factory here.
     */
    @Override
    public List<String> getNonExistingSchemaFactories( List<String> schemas )
    {
        return schemas;
    }

    @Override
    public List<File> retrieveRelativeSchemaFactoryFiles( int maxCount )
    {
        return Collections.emptyList();
    }

    /**
     * getSchemaDefinition never reaches this, since getFactoryFile returns null first; only a
     * direct call throws.
     */
    @Override
    public IOlapBuilderSchemaDefFactory unmarshallXmlFactory( File schemaFactoryFile )
        throws OlapBuilderErrorException
    {
        throw new RuntimeException( "internal error : unmarshallXmlFactory inconsistent usage " );
    }

    /**
     * Throws an unchecked RuntimeException rather than the declared IOException, so handlers
     * written for IOException will not catch it.
     */
    @Override
    public void writeSchemaDefFactoryFileContent( String savedBy, File file, InputStream in,
                                                  String operation ) throws IOException
    {
        throw new RuntimeException(
            "internal error : writeSchemaDefFactoryFileContent inconsistent usage " );
    }

    @Override
    public boolean deleteSchemaDefFactoryFile( File file )
    {
        throw new RuntimeException( "internal error : deleteSchemaDefFactoryFile inconsistent " +
                                    "usage " );
    }

    /**
     * Unlike the null returned by the abstract base, asking for a snapshot file to write fails
     * here with an exception.
     */
    @Override
    public File getOfflineSnapshotForWrite( @Nullable String specifiedSnapshot,
                                            OlapSchema schema )
    {
        throw new RuntimeException( "internal error : getOfflineSnapshotForWrite inconsistent " +
                                    "usage " );
    }

    @Override
    public boolean deleteOfflineSnapshot( File snapshotFile )
    {
        throw new RuntimeException( "internal error : deleteOfflineSnapshot inconsistent " +
                                    "usage " );
    }

    /**
     * The throws IOException clause of the base is dropped, which an override may do; these never
     * fail and return empty collections.
     */
    @Override
    public List<String> getOfflineSnapshotNames( String schemaFactoryFileName )
    {
        return Collections.emptyList();
    }

    @Override
    public List<String> getAllOfflineSnapshotNames()
    {
        return Collections.emptyList();
    }

    @Override
    public Map<File, List<OlapSnapshotFile>> getAllOfflineSnapshots()
    {
        return Collections.emptyMap();
    }

    @Nullable
    @Override
    public OlapSnapshotFile getOfflineSnapshot( String snapshotFileName )
    {
        return null;
    }
}
