/*
 * Connection to a directory-like file source that forwards each file operation to the
 * OlapAbstractFileSystem given at construction. Opening and closing are relayed to that file
 * system. The reader-creating methods first assert that the connection is open, so they may only
 * be called between open and close. Multi-file reader creation is timed and logged at debug level.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.common.utils.CdLineReader;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.common.OlapAbstractFileSystem;
import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.fs.OlapFileNameFilter;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * A directory source connection.
 */
public class OlapBuilderDirectoryConnection<
				DATASOURCE extends OlapBuilderBaseDataSource>
		extends OlapBuilderAbstractConnection<DATASOURCE> {

	private OlapAbstractFileSystem fileSystem;

	public OlapBuilderDirectoryConnection(DATASOURCE datasource, OlapAbstractFileSystem fileSystem) {
		super(datasource);
		this.fileSystem = fileSystem;
	}

	@Override
	protected void onOpen(OlapRuntimeContext rtc) throws OlapBuilderErrorException {
		fileSystem.onOpen(rtc);
	}

	public OlapAbstractFileSystem getUnderlyingFS() {
		return fileSystem;
	}

	/**
	 * Unlike the reader methods, existence checks, path lookups for error messages and file
	 * listing do not check that the connection is open.
	 */
	public boolean isFileExist(OlapRuntimeContext rtc, String untrustedFileName) {
		return fileSystem.fileExists(rtc, untrustedFileName);
	}

	public CdLineReader createSingleFileReader(OlapRuntimeContext rtc, String untrustedFileName, String fileEncoding) {
		assertIsOpen();
		return fileSystem.createSingleFileReader(rtc, untrustedFileName, fileEncoding);
	}

	@Nullable
	public CdLineReader createMultiFileReader(OlapRuntimeContext rtc, String loggedTableName, boolean sorted,
			@Nullable Predicate<String> relativeFileFilter, String fileEncoding) {
		// The start time is taken before the open check, so the logged duration covers the whole
		// call.
		long startNS = System.nanoTime();
		assertIsOpen();
		// The result may be null and is passed through unchanged; the sorted flag and the optional
		// relative-name filter go straight to the file system.
		CdLineReader reader = fileSystem.createMultiFileReader(rtc, sorted, relativeFileFilter, fileEncoding);
		if (OlapLoggers.BUILDER.isDebugEnabled()) {
			OlapLoggers.BUILDER.debug("[builder] create multi-file reader for table ["
					+ loggedTableName + "] in " + CdTimeUtils.formatNanosEx(startNS));
		}
		return reader;
	}

	public String getUnderlyingAbsolutePathForUserError(OlapRuntimeContext rtc, String untrustedFileName) {
		return fileSystem.getUnderlyingAbsolutePathForUserError(rtc, untrustedFileName);
	}

	public List<String> listLocalFileNames(OlapFileNameFilter olapFilter) {
		return fileSystem.listLocalFileNames(olapFilter);
	}

	@Override
	protected void onClose() {
		fileSystem.onClose();
		// The reference is dropped after closing, so this connection cannot serve file operations
		// afterwards.
		fileSystem = null;
	}

}
