/*
 * Defines a data source whose tables are files in a configured directory or at an HTTP or HTTPS
 * location, with its settings persisted as XML attributes. createConnection resolves the directory
 * against the runtime root file system, wraps it with the optional user, password and login
 * header, and hands it to an OlapBuilderDirectoryConnection. Table discovery lists file names
 * through that connection. Whether the directory starts with an HTTP scheme decides both table
 * discovery (local only) and table caching (HTTP only). The creation wizard pairs a name step with
 * a properties step and validates them by opening a throw-away connection.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.security.CdPassword;
import rallemex.common.xml.CdPasswordXmlAdapter;
import rallemex.iccube.builder.common.OlapAbstractFileSystem;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderValidationEnabled;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.builder.model.validation.OlapBuilderAbstractFileDataSourceValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.iccube.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderCreateDataSourceWizardSteps;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;
import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderDataSourceNameForm;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 
 * Directory file system
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderAbstractFileDataSource<C extends OlapBuilderDirectoryConnection>
		extends OlapBuilderBaseDataSource<C> {

	/**
	 * These property keys mirror the XML fields below; HEADER is keyed on the httpLoginHeader
	 * field name.
	 */
	public static final CdProperty DIRECTORY = new CdReadWriteProperty(OlapBuilderAbstractFileDataSource.class,
			"directory");
	public static final CdProperty CHECK_COLUMN_SIZE = new CdReadWriteProperty(OlapBuilderAbstractFileDataSource.class,
			"checkColumnSize");
	public static final CdProperty HEADER = new CdReadWriteProperty(OlapBuilderAbstractFileDataSource.class,
			"httpLoginHeader");
	public static final CdProperty BASIC_PWD = new CdReadWriteProperty(OlapBuilderAbstractFileDataSource.class,
			"password");
	public static final CdProperty BASIC_USER = new CdReadWriteProperty(OlapBuilderAbstractFileDataSource.class,
			"user");

	@XmlAttribute(name = "directory", required = true)
	private String directory;

	@XmlAttribute(name = "checkColumnSize")
	private boolean checkColumnSize;

	@XmlAttribute
	private String user;

	/**
	 * Stored through CdPasswordXmlAdapter; only its clear value is handed to the file system.
	 */
	@XmlJavaTypeAdapter(CdPasswordXmlAdapter.class)
	@XmlAttribute
	private CdPassword password;

	@XmlAttribute
	private String httpLoginHeader;

	public OlapBuilderAbstractFileDataSource() {
	}

	/**
	 * Passes the directory to the base constructor as well as storing it here, and records the
	 * given XML file, which may be null.
	 */
	public OlapBuilderAbstractFileDataSource(@Nullable File xmlFile, String directory) {
		super(directory);
		this.directory = directory;
		this.setXmlFile(xmlFile);
	}

	@Override
	public UxBuilderDataSourceTypeGroupId getUxGroupId() {
		return UxBuilderDataSourceTypeGroupId.dsTypeGroupFiles;
	}

	protected boolean isHttp() {
		return directory != null && (directory.startsWith("http://") || directory.startsWith("https://"));
	}

	@Override
	public C createConnection(OlapRuntimeContext context, boolean forceRefresh) {
		// The stored directory goes through evalPropertyForCubesLocation of the root file system
		// on every call before it is used.
		OlapFileSystem fs = context.getRootFileSystem();
		String dir = fs.evalPropertyForCubesLocation(directory);
		// A null password becomes a null clear text; user and header are passed on as stored.
		OlapAbstractFileSystem fileSystem = OlapAbstractFileSystem.createOlapSecureLocalFileSystem(dir, //
				user, //
				password != null ? password.clear : null, //
				httpLoginHeader //
		);
		return createConnection(fileSystem);
	}

	/**
	 * Subclasses can override this to supply their own connection type; the unchecked cast holds
	 * only while C is OlapBuilderDirectoryConnection itself.
	 */
	@NotNull
	protected C createConnection(OlapAbstractFileSystem fileSystem) {
		return (C) new OlapBuilderDirectoryConnection(this, fileSystem);
	}

	/*
	 * discover datatables - files
	 */

	@Override
	public boolean isDiscoverTablesSupported() {
		return !isHttp();
	}

	@Override
	public List<String> discoverAllTablesNames(OlapBuilderDirectoryConnection openedConnection,
			boolean filterSystemSchemas, @Nullable String filter) {
		List<String> dataTables = new ArrayList<>();
		// Keeps only names accepted by acceptTableNameForDiscoverTableNames with the given filter;
		// each file name becomes a table name unchanged.
		List<String> fileNames = openedConnection.listLocalFileNames(name -> acceptTableNameForDiscoverTableNames(filter, name));
		for (String fileName : fileNames) {
			dataTables.add(fileName);
		}
		return dataTables;
	}

	/*
	 * properties
	 */

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public boolean checkColumnSize() {
		return checkColumnSize;
	}

	public void setCheckColumnSize(boolean checkColumnSize) {
		this.checkColumnSize = checkColumnSize;
	}

	@Override
	public OlapBuilderValidator<IOlapBuilderValidationEnabled, IOlapBuilderDataSource> getValidator() {
		return new OlapBuilderAbstractFileDataSourceValidator();
	}

	/*
	 * caching
	 */

	@Override
	public boolean acceptCachedTable() {
		// Remote HTTP files are the only case that allows a cached table; local directories are
		// read directly.
		if (isHttp()) {
			return true;
		}
		return false;
	}

	/*
	 * impl
	 */

	@Override
	public boolean hasNoTyping() {
		return true;
	}

	/*
	 * ui
	 */

	@Override
	protected UxBuilderDataSourceType createUxType() {
		String id = getTypeId();
		return new UxBuilderDataSourceType(id, getUxTypeImage(), () -> new UxBuilderCreateTypedDataSourceWizard(id,
				this.createUxCreateWizardSteps()) {
			// Relies on the step order built by createUxCreateWizardSteps, with the name form at
			// index 0 and the data source being configured at index 1; reordering the steps breaks
			// these casts.
			@Override
			public UxBuilderWizardValidation validate(OlapRuntimeContext context, int activeStep) {
				// first step
				UxBuilderDataSourceNameForm name = (UxBuilderDataSourceNameForm) steps.get(0).getModel();

				// second step
				OlapBuilderAbstractFileDataSource<?> props = (OlapBuilderAbstractFileDataSource<?>) steps.get(1)
						.getModel();

				// validate
				props.setNameAndDescription(name.getName(), name.getDescription());
				// The name is copied onto the data source first, so the connection is built from a
				// fully named definition. A fresh connection is opened just for the check and is
				// closed in finally, whether or not validation passes.
				IOlapBuilderConnection conn = null;
				try {
					conn = props.createConnection(context, true);
					conn.openForCheckConnection(context);
					return new UxBuilderWizardValidation(activeStep);
				} catch (OlapBuilderErrorException ex) {
					OlapLoggers.UX_REQUEST_BUILDER.error("[ux.builder] datasource validation error", ex);
					throw ex;
				} finally {
					if (conn != null) {
						conn.close();
					}
				}
			}
		});
	}

	@Override
	protected List<UxBuilderWizardStep> createUxCreateWizardSteps() {
		List<UxBuilderWizardStep> steps = new ArrayList<>();
		// The step order is fixed: the name form comes first, then a properties step over a new
		// empty data source. That step hides NAME and DESCRIPTION because the first step already
		// collects them.
		steps.add(UxBuilderCreateDataSourceWizardSteps.name());

		// 2nd step: properties (name and description excluded)
		steps.add(//
				UxBuilderCreateDataSourceWizardSteps.propsExclude( //
						true, //
						this.createEmptyDataSource(), //
						NAME, DESCRIPTION //
				)); //

		return steps;
	}
}
