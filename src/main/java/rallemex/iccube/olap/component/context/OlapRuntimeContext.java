/*
 * Bundles an application context, a set of resolved directories and a data file system built from
 * those directories for OLAP runtime code. The static factories read the runtime, file-system root
 * and directories from an application, session or request context and pass them to the main
 * constructor, together with a tenant where one applies. That constructor resolves the
 * directories, narrows them to the tenant if one is given, and only then builds the file system
 * from the result. A second constructor only wraps a given file system and leaves the application
 * context and directories null, so tenant and property lookups return null. getUserDefinedFile
 * resolves a name either through parameter replacement or against the root file system.
 */
package rallemex.iccube.olap.component.context;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.xml.CdXmlParametersUtils;
import rallemex.iccube.directories.OlapDirectories;
import rallemex.iccube.directories.OlapDirectoriesResolved;
import rallemex.iccube.directories.OlapDirectoriesResolvedNotSuperAdminException;
import rallemex.iccube.directories.OlapEngineDirectoriesResolved;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.pub.context.IOlapEngineApplicationContext;
import rallemex.iccube.pub.tenant.OlapTenant;
import rallemex.iccube.runtime.OlapRuntime;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class OlapRuntimeContext {
	private final IOlapEngineApplicationContext appContext;
	private final OlapDirectoriesResolved directories;
	private final OlapFileSystem rootFileSystem;

	private OlapRuntimeContext(IOlapEngineApplicationContext appContext, OlapRuntime runtime,
			@Nullable File fileSystemRoot, OlapDirectories directories, @Nullable OlapTenant tenant) {
		this.appContext = appContext;
		// The raw directories are always resolved first; a tenant view, if any, is derived from
		// this root resolution.
		OlapDirectoriesResolved rootDirectories = OlapDirectoriesResolved.create(directories);
		// set tenant directories
		if (tenant != null) {
			try {
				this.directories = rootDirectories.create(tenant);
			} catch (OlapDirectoriesResolvedNotSuperAdminException ex) {
				// The not-super-admin failure is rethrown unchecked, so none of the factories have
				// to declare it.
				throw new RuntimeException("internal error: inconsistent directories setup", ex);
			}
		} else {
			this.directories = rootDirectories;
		}
		// Uses this.directories, which is the tenant-scoped set when a tenant was given, so this
		// step must come after the branch above.
		rootFileSystem = OlapFileSystem.createDataFileSystem(runtime, fileSystemRoot, this.directories);
	}

	private OlapRuntimeContext(OlapFileSystem rootFileSystem) {
		// With both left null, getTenant and getUserDefinedProperty return null for instances
		// built here.
		appContext = null;
		directories = null;
		this.rootFileSystem = rootFileSystem;
	}

	public IOlapEngineApplicationContext getAppContext() {
		return appContext;
	}

	@Nullable
	public OlapTenant getTenant() {
		return directories != null ? directories.getTenant() : null;
	}

	///////////////////////
	// static

	public static OlapRuntimeContext create__(OlapFileSystem rootFileSystem) {
		return new OlapRuntimeContext(rootFileSystem);
	}

	public static OlapRuntimeContext create__(OlapRuntime runtime, @Nullable File fileSystemRoot,
			OlapDirectories directories) {
		// Passes no application context and no tenant, so the root directories are used and every
		// user-defined property lookup yields null.
		return new OlapRuntimeContext(null, runtime, fileSystemRoot, directories, null);
	}

	public static OlapRuntimeContext create(OlapEngineApplicationContext context) {
		OlapRuntime runtime = context.getRuntime();
		File fileSystemRoot = context.getFileSystemRoot();
		OlapDirectories directories = context.getDirectories();
		// Application-level context: no tenant, so the directories and file system stay at root
		// level.
		return new OlapRuntimeContext(context, runtime, fileSystemRoot, directories, null);
	}

	public static OlapRuntimeContext create(OlapEngineApplicationContext context, OlapTenant tenant) {
		OlapRuntime runtime = context.getRuntime();
		File fileSystemRoot = context.getFileSystemRoot();
		OlapDirectories directories = context.getDirectories();
		return new OlapRuntimeContext(context, runtime, fileSystemRoot, directories, tenant);
	}

	public static OlapRuntimeContext create(OlapEngineSessionContext context) {
		OlapEngineApplicationContext appContext = context.getApplicationContext();
		OlapRuntime runtime = appContext.getRuntime();
		File fileSystemRoot = appContext.getFileSystemRoot();
		OlapDirectories directories = appContext.getDirectories();
		// The session's user tenant selects the directory scope; when it is null, the constructor
		// keeps the root directories.
		OlapTenant tenant = context.getUserTenant();
		return new OlapRuntimeContext(context.getApplicationContext(), runtime, fileSystemRoot, directories, tenant);
	}

	public static OlapRuntimeContext create(OlapEngineRequestContext context) {
		OlapEngineApplicationContext appContext = context.getApplicationContext();
		if (appContext == null) {
			// Without an application context, the result has a null file system, null directories
			// and a null app context.
			return create__(null);
		}
		OlapRuntime runtime = appContext.getRuntime();
		File fileSystemRoot = appContext.getFileSystemRoot();
		OlapDirectories directories = appContext.getDirectories();
		OlapTenant tenant = context.getUserTenant();
		return new OlapRuntimeContext(context.getApplicationContext(), runtime, fileSystemRoot, directories, tenant);
	}

	public CdVFileSystem getVfs() {
		// Delegates to the resolved directories, so this needs an instance built by the main
		// constructor.
		return directories.getVfs();
	}

	public OlapEngineDirectoriesResolved getEngineDirectoriesResolved() {
		return directories.asEngineDirectories();
	}

	public OlapDirectoriesResolved getDirectoriesResolved() {
		return directories;
	}

	public OlapFileSystem getRootFileSystem() {
		return rootFileSystem;
	}

	////////////
	// user-defined property access

	@Nullable
	public String getUserDefinedProperty(String key) {
		// Properties come only from the application context, so a context built without one
		// returns null for every key.
		if (appContext != null) {
			return appContext.getUserDefinedProperty(key);
		}
		return null;
	}

	public File getUserDefinedFile(String userDefinedFileName) {
		File trusted;
		if (CdXmlParametersUtils.startWithParam(userDefinedFileName)) {
			// A name that starts with a parameter is passed through CdXmlParametersUtils.replace,
			// and the result is used directly as a path rather than being resolved against the
			// root file system.
			String path = CdXmlParametersUtils.replace(userDefinedFileName);
			trusted = new File(path);
		} else {
			// resolve it against the root file system
			OlapFileSystem fs = getRootFileSystem();
			// Any other name is resolved through the root file system, and the underlying File of
			// the resulting entry is returned.
			trusted = fs.create(userDefinedFileName).__getUnderlying();
		}
		return trusted;
	}
}
