/*
 * Builds a cube definition from a single delimited file whose header row describes the columns.
 * When cube creation begins, the header is read into a line table and linked to the file data
 * source. OlapBuilderOneTable2Multiple then splits it into a fact table and dimension tables,
 * which the later getFactDataTable and getDimensionTables callbacks simply return. The directory
 * and file definition are stored as XML, while the derived tables are transient and only filled
 * once onCreateCubeDefinitionBegin has run. getDefinitionFile and setDefinitionFile expose the
 * directory and file name together as one File.
 */
package rallemex.iccube.builder.goodies.headerdef.factory;

import rallemex.common.collection.CdSingleItemList;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.iccube.builder.datasource.file.OlapBuilderFileDataSource;
import rallemex.iccube.builder.datasource.file.OlapBuilderFileLineDataTable;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "singleFileCubeFactory")
public class OlapBuilderSingleFileHeaderCubeDefFactory
	extends OlapBuilderBaseLineCubeDefFactory<OlapBuilderDirectoryConnection, OlapBuilderFileDataSource>
{
	public static final CdProperty DEFINITION_FILE = new CdReadWriteProperty(OlapBuilderSingleFileHeaderCubeDefFactory.class, "definitionFile");
	public static final CdProperty FILE_DEF = new CdReadWriteProperty(OlapBuilderSingleFileHeaderCubeDefFactory.class, "fileDef");

	/**
	 * Folder that holds the file; it is joined with fileDef's file name in getDefinitionFile and
	 * handed to the data source in createDataSource.
	 */
	@XmlElement(name = "directory", required = true)
	private String directory;
	@XmlElement(name = "fileDef", required = true)
	private OlapBuilderLineCubeDefFactory.FactsDefinitionLine fileDef;
	/**
	 * Derived in onCreateCubeDefinitionBegin and not serialized, so an unmarshalled factory has no
	 * fact or dimension tables until that step runs.
	 */
	@XmlTransient
	private IOlapBuilderTabularDataDef factTable;
	@XmlTransient
	private List<IOlapBuilderTabularDataDef> dimensions;

	/**
	 * JAXB needs a no-argument constructor; starting with an empty file definition keeps fileDef
	 * non-null for the accessors.
	 */
	public OlapBuilderSingleFileHeaderCubeDefFactory()
	{
		this.fileDef = new OlapBuilderLineCubeDefFactory.FactsDefinitionLine();
	}

	public OlapBuilderSingleFileHeaderCubeDefFactory(String cubeName, String cubeDescription, String directoryName, OlapBuilderLineCubeDefFactory.FactsDefinitionLine fileDef)
	{
		super(cubeName, cubeDescription, false);
		this.directory = directoryName;
		this.fileDef = fileDef;
	}

	/**
	 * Reads the header using fileDef's separator and comment marker, then derives the tables from
	 * it. Problems are recorded in errorManager, not thrown: an MDX error in the column
	 * definitions stops the method, while a missing fact table or an empty dimension list is
	 * reported and the method carries on.
	 */
	@Override
	protected void onCreateCubeDefinitionBegin(OlapRuntimeContext context, OlapBuilderErrorManager errorManager, OlapBuilderDirectoryConnection connection, OlapBuilderFileDataSource dataSource)
	{
		super.onCreateCubeDefinitionBegin(context, errorManager, connection, dataSource);

		OlapBuilderFileLineDataTable fileTable = new OlapBuilderFileLineDataTable(fileDef.getFileName(), fileDef.getColumnSeparator(), fileDef.getCommentMarker());
		fileTable.buildColumnsFromHeader(context, connection, errorManager);

		dataSource.link(fileTable);

		// create data tables definition
		OlapBuilderOneTable2Multiple<OlapBuilderDirectoryConnection> builder = null;
		try
		{
			builder = new OlapBuilderOneTable2Multiple<>(fileTable);
		}
		catch (CdMdxException ex)
		{
			errorManager.addError(OlapBuilderErrorCode.CUBE_FACTORY_FILE_COLUMNS_DEF_MDX_ERROR, fileDef.getFileName(), ex.getError());
			// Returning here leaves factTable and dimensions as they were, which is null on a
			// fresh instance.
			return;
		}
		this.factTable = builder.getFacts();
		// The error is recorded, but the null fact table stays stored and is what getFactDataTable
		// returns.
		if (factTable == null)
		{
			errorManager.addError(OlapBuilderErrorCode.CUBE_FACTORY_FILE_COLUMNS_WITHOUT_MEASURES, fileDef.getFileName());
		}
		this.dimensions = builder.getDimensions();
		// isEmpty is called without a null check, so this relies on getDimensions returning a
		// list.
		if (dimensions.isEmpty())
		{
			errorManager.addError(OlapBuilderErrorCode.CUBE_FACTORY_FILE_COLUMNS_WITHOUT_DIMENSIONS, fileDef.getFileName());
		}
	}

	@Override
	protected OlapBuilderFileDataSource createDataSource()
	{
		return new OlapBuilderFileDataSource(xmlFile, directory);
	}

	@Override
	protected IOlapBuilderTabularDataDef getFactDataTable(OlapBuilderDirectoryConnection connection, OlapBuilderErrorManager errorManager)
	{
		// Returns the table computed at cube creation; the connection and error manager are not
		// consulted.
		return this.factTable;
	}

	@Override
	protected List<IOlapBuilderTabularDataDef> getDimensionTables(OlapBuilderDirectoryConnection connection)
	{
		return this.dimensions;
	}

	@Override
	protected List<OlapBuilderLineCubeDefFactory.IFileLineDefinition> getDefinitions()
	{
		// The factory has exactly one file definition, so the list always holds fileDef alone.
		return new CdSingleItemList<>(fileDef);
	}

	/**
	 * Joins the directory and file name: data with sales.csv gives data/sales.csv, a missing
	 * directory gives sales.csv, a missing name gives the directory itself, and both missing gives
	 * null.
	 */
	@Nullable
	public File getDefinitionFile()
	{
		String fileDefName = fileDef == null ? null : fileDef.getFileName();
		if (fileDefName == null)
		{
			return directory == null ? null : new File(directory);
		}
		if (directory == null)
		{
			return new File(fileDefName);
		}
		return new File(directory, fileDefName);
	}

	/**
	 * Inverse of getDefinitionFile. A path of data/sales.csv sets directory to data and the name
	 * to sales.csv, a bare sales.csv leaves directory null, and null clears both. fileDef is
	 * created first if it is absent, so the name can be stored.
	 */
	public void setDefinitionFile(@Nullable File definitionFile)
	{
		if (fileDef == null)
		{
			fileDef = new OlapBuilderLineCubeDefFactory.FactsDefinitionLine();
		}

		if (definitionFile == null)
		{
			directory = null;
			fileDef.setFileName(null);
		}
		else
		{
			File parent = definitionFile.getParentFile();
			directory = parent == null ? null : parent.getPath();
			fileDef.setFileName(definitionFile.getName());
		}
	}
}
