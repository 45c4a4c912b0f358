/*
 * Answers name lookups for schemas, dimensions, hierarchies, cubes, perspectives and measure
 * groups. Most of these load a schema definition through getSchemaDefinition, which chains
 * getFactoryFile, unmarshallXmlFactory and createSchemaDefinition. When no definition is found,
 * these lookups give an empty result. A RuntimeException thrown while reading the definition is
 * logged as a warning with the factory path. In this class the file, factory and snapshot methods
 * return null, false or empty collections, or do nothing, so a subclass has to override
 * getFactoryFile and unmarshallXmlFactory before any lookup finds a definition.
 */
package rallemex.iccube.olap.component.schemas;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.factory.schema.IOlapBuilderSchemaDefFactory;
import rallemex.iccube.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.olap.schema.OlapSchema;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class OlapEngineAbstractSchemaDefFactoryHelper extends OlapEngineSchemaDefFactoryHelper
{

    @Override
    public OlapCaseInsensitiveNames getAllSchemaNames( int maxCount )
    {
        // The callback adds the name before checking the limit and returns false once the list
        // holds maxCount names. With maxCount 2 it returns true after the first name and false
        // after the second. Because the add comes first, a maxCount of 0 or below still collects
        // one name if any info is visited.
        List<String> names = new ArrayList<>();

        foreachSchemaFactoryInfo( info -> {
            names.add( info.getName() );
            return names.size() < maxCount;
        } );

        return new OlapCaseInsensitiveNames( names );
    }

    @Override
    public OlapCaseInsensitiveNames getAllDimensionNames( String schema )
    {
        List<String> names = new ArrayList<>();
        // getSchemaDefinition is called outside the try, so anything it throws reaches the caller
        // instead of being logged below. A null definition simply yields an empty result.
        SchemaDefinitionInfo definition = getSchemaDefinition( schema );

        if( definition != null )
        {
            try
            {
                List<IOlapBuilderDimensionDef> dimensionDefs =
                    definition.definition.getDimensions();

                if( dimensionDefs != null )
                {
                    for( IOlapBuilderDimensionDef dimensionDef : dimensionDefs )
                    {
                        String dimensionName = dimensionDef.getName();

                        // Null and empty dimension names are skipped, but whitespace-only names
                        // are kept; hierarchy names below are filtered more strictly.
                        if( dimensionName != null && !dimensionName.isEmpty() )
                        {
                            names.add( dimensionName );
                        }
                    }
                }
            }
            catch( RuntimeException e )
            {
                // The failure is only logged with the factory path, and any names gathered before
                // it are still returned.
                LOGGER.warn( "invalid schema def. factory [" +
                             definition.factory.getAbsolutePath() + "]" );
            }
        }

        return new OlapCaseInsensitiveNames( names );
    }

    @Override
    public OlapCaseInsensitiveNames getAllHierarchyNames( String schema, String dimension )
    {
        List<String> names = new ArrayList<>();
        SchemaDefinitionInfo definition = getSchemaDefinition( schema );

        if( definition != null )
        {
            try
            {
                List<IOlapBuilderDimensionDef> dimensionDefs =
                    definition.definition.getDimensions();

                for( IOlapBuilderDimensionDef dimensionDef : dimensionDefs )
                {
                    String dimensionName = dimensionDef.getName();

                    // The match is exact and case-sensitive. The loop stops at the first matching
                    // dimension, so later dimensions with the same name are ignored.
                    if( dimension.equals( dimensionName ) )
                    {
                        List<String> hierarchiesNames = dimensionDef.getHierarchyNames();

                        if( hierarchiesNames != null )
                        {
                            for( String hierarchiesName : hierarchiesNames )
                            {
                                // Blank hierarchy names are dropped, including names made only of
                                // whitespace.
                                if( CdStringUtils.isNotNullAndNotBlank( hierarchiesName ) )
                                {
                                    names.add( hierarchiesName );
                                }
                            }
                        }

                        break;
                    }
                }
            }
            catch( RuntimeException e )
            {
                LOGGER.warn( "invalid schema def. factory [" +
                             definition.factory.getAbsolutePath() + "]" );
            }
        }

        return new OlapCaseInsensitiveNames( names );
    }

    @Override
    public List<IOlapBuilderCubeDef> getAllCubes( String schema )
    {
        SchemaDefinitionInfo definition = getSchemaDefinition( schema );

        if( definition != null )
        {
            try
            {
                // The definition's own cube list is returned as is, not copied. A new empty list
                // is returned when there is no definition, the list is null, or reading fails.
                List<IOlapBuilderCubeDef> cubeDefs = definition.definition.getCubes();

                if( cubeDefs != null )
                {
                    return cubeDefs;
                }
            }
            catch( RuntimeException e )
            {
                LOGGER.warn( "invalid schema def. factory [" +
                             definition.factory.getAbsolutePath() + "]" );
            }
        }

        return new ArrayList<>();
    }

    @Override
    public OlapCaseInsensitiveNames getAllCubeNames( String schema )
    {
        List<String> names = new ArrayList<>();
        SchemaDefinitionInfo definition = getSchemaDefinition( schema );

        if( definition != null )
        {
            try
            {
                List<IOlapBuilderCubeDef> cubeDefs = definition.definition.getCubes();

                if( cubeDefs != null )
                {
                    for( IOlapBuilderCubeDef cubeDef : cubeDefs )
                    {
                        String cubeName = cubeDef.getName();

                        if( cubeName != null && !cubeName.isEmpty() )
                        {
                            names.add( cubeName );
                        }
                    }
                }
            }
            catch( RuntimeException e )
            {
                LOGGER.warn( "invalid schema def. factory [" +
                             definition.factory.getAbsolutePath() + "]" );
            }
        }

        return new OlapCaseInsensitiveNames( names );
    }

    @Override
    public OlapCaseInsensitiveNames getAllCubePerspectiveNames( String schema )
    {
        List<String> names = new ArrayList<>();
        SchemaDefinitionInfo definition = getSchemaDefinition( schema );

        if( definition != null )
        {
            try
            {
                List<IOlapBuilderPerspectiveDef> perspectives =
                    definition.definition.getPerspectives();

                if( perspectives != null )
                {
                    for( IOlapBuilderPerspectiveDef perspective : perspectives )
                    {
                        // Default perspectives are left out, so only non-default perspectives with
                        // a non-empty name are listed.
                        if( !perspective.isDefault() )
                        {
                            String perspectiveName = perspective.getName();

                            if( perspectiveName != null && !perspectiveName.isEmpty() )
                            {
                                names.add( perspectiveName );
                            }
                        }
                    }
                }
            }
            catch( RuntimeException e )
            {
                LOGGER.warn( "invalid schema def. factory [" +
                             definition.factory.getAbsolutePath() + "]" );
            }
        }

        return new OlapCaseInsensitiveNames( names );
    }

    @Nullable
    @Override
    public String getPerspectiveCubeId( String schema, String perspective )
    {
        SchemaDefinitionInfo definition = getSchemaDefinition( schema );

        if( definition != null )
        {
            try
            {
                List<IOlapBuilderPerspectiveDef> schemaPerspectives =
                    definition.definition.getPerspectives();

                if( schemaPerspectives != null )
                {
                    // The first perspective whose name equals the requested one exactly supplies
                    // the cube id. The method returns null when none matches, there is no
                    // definition, or reading fails.
                    for( IOlapBuilderPerspectiveDef schemaPerspective : schemaPerspectives )
                    {
                        String perspectiveName = schemaPerspective.getName();

                        if( perspectiveName != null && perspectiveName.equals( perspective ) )
                        {
                            return schemaPerspective.getCubeId();
                        }
                    }
                }
            }
            catch( RuntimeException e )
            {
                LOGGER.warn( "invalid schema def. factory [" +
                             definition.factory.getAbsolutePath() + "]" );
            }
        }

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

    @Nullable
    @Override
    public File getFactoryFile( String schema )
    {
        // With this returning null, getSchemaDefinition finds no file, so every definition-based
        // lookup in this class returns an empty result unless getFactoryFile is overridden.
        return null;
    }

    @Override
    public void foreachSchemaFactoryFile( @Nullable FileFilter filter,
                                          IOlapSchemaFactoryFileAction action )
    {

    }

    /**
     * Visits nothing here, so getAllSchemaNames returns an empty set unless this method is
     * overridden.
     */
    @Override
    public void foreachSchemaFactoryInfo( IOlapSchemaFactoryInfoAction action )
    {

    }

    @Override
    public List<String> getNonExistingSchemaFactories( List<String> schemas )
    {
        // Returns null here, whereas the snapshot-name methods below return empty collections.
        return null;
    }

    @Override
    public List<File> retrieveRelativeSchemaFactoryFiles( int maxCount )
    {
        return null;
    }

    @Override
    public IOlapBuilderSchemaDefFactory unmarshallXmlFactory( File schemaFactoryFile )
        throws OlapBuilderErrorException
    {
        // A null here makes getSchemaDefinition return null even when a factory file was found.
        return null;
    }

    @Override
    public void writeSchemaDefFactoryFileContent( String savedBy, File file, InputStream in,
                                                  String operation ) throws IOException
    {

    }

    @Override
    public boolean deleteSchemaDefFactoryFile( File file )
    {
        return false;
    }

    /**
     * Snapshot queries report nothing here: they return empty immutable collections from
     * Collections, or null for a single snapshot.
     */
    @Override
    public List<String> getOfflineSnapshotNames( String schemaFactoryFileName ) throws IOException
    {
        return Collections.emptyList();
    }

    @Override
    public List<String> getAllOfflineSnapshotNames() throws IOException
    {
        return Collections.emptyList();
    }

    @Override
    public Map<File, List<OlapSnapshotFile>> getAllOfflineSnapshots() throws IOException
    {
        return Collections.emptyMap();
    }

    @Nullable
    @Override
    public OlapSnapshotFile getOfflineSnapshot( String snapshotFileName )
    {
        return null;
    }

    /**
     * Snapshot writing and deletion do nothing here; they return null and false without touching
     * the file system.
     */
    @Override
    public File getOfflineSnapshotForWrite( @Nullable String specifiedSnapshot,
                                            OlapSchema schema )
    {
        return null;
    }

    @Override
    public boolean deleteOfflineSnapshot( File snapshotFile )
    {
        return false;
    }

    @Override
    public OlapCaseInsensitiveNames getAllMeasureGroupNames( String schema, String cube )
    {
        List<String> names = new ArrayList<>();
        SchemaDefinitionInfo definition = getSchemaDefinition( schema );

        if( definition != null )
        {
            try
            {
                // Finds the first cube whose name equals the requested one exactly, lists the
                // measure group names of its facts (skipping null or empty ones), then stops.
                List<IOlapBuilderCubeDef> cubeDefs = definition.definition.getCubes();

                if( cubeDefs != null )
                {
                    for( IOlapBuilderCubeDef cubeDef : cubeDefs )
                    {
                        String cubeName = cubeDef.getName();

                        if( cube.equals( cubeName ) )
                        {
                            List<IOlapBuilderBaseFactsDef> factDefs = cubeDef.getFacts();

                            if( factDefs != null )
                            {
                                for( IOlapBuilderBaseFactsDef factDef : factDefs )
                                {
                                    String factName = factDef.getMeasureGroupName();

                                    if( factName != null && !factName.isEmpty() )
                                    {
                                        names.add( factName );
                                    }
                                }
                            }

                            break;
                        }
                    }
                }
            }
            catch( RuntimeException e )
            {
                LOGGER.warn( "invalid schema def. factory [" +
                             definition.factory.getAbsolutePath() + "]" );
            }
        }

        return new OlapCaseInsensitiveNames( names );
    }

    @Nullable
    protected SchemaDefinitionInfo getSchemaDefinition( String schema )
    {
        // Each call resolves the file, unmarshals it and builds the definition again, with no
        // caching, so every lookup above repeats this work. A null from either of the first two
        // steps yields null.
        File file = getFactoryFile( schema );

        if( file == null )
        {
            return null;
        }

        IOlapBuilderSchemaDefFactory factory = unmarshallXmlFactory( file );

        if( factory == null )
        {
            return null;
        }

        // The result is wrapped without a null check. A null definition surfaces as a runtime
        // exception inside a caller's try block and is logged there.
        IOlapBuilderSchemaDef definition = factory.createSchemaDefinition( null, null );
        return new SchemaDefinitionInfo( file, definition );
    }

    /**
     * Pairs the factory file, used only in the warning messages, with the definition built from
     * it.
     */
    private static class SchemaDefinitionInfo
    {
        final File factory;
        final IOlapBuilderSchemaDef definition;

        SchemaDefinitionInfo( File factory, IOlapBuilderSchemaDef definition )
        {
            this.factory = factory;
            this.definition = definition;
        }
    }
}
