/*
 * Provides the file-backed table definition, which reads either one file or, when isSingleFile is
 * overridden to false, a set of files chosen by a regex filter, in the configured encoding.
 * createLineReader picks between the connection's single-file and multi-file readers. For a
 * multi-file table with a partitioning regex, the captured groups of each file name form a
 * partition key, exposed through a synthetic ic3-Partition column. doGetPartitionKeys collects the
 * distinct keys, and doCreatePartitionTableRowReaders builds a reader for each key. No table cache
 * is read or decorated for files.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdLineReader;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.iccube.builder.OlapBuilderConnectionPool;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.common.IOlapBuilderLineReaderTable;
import rallemex.iccube.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.olap.loggers.OlapLoggers;

import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 
 * Base class for file DATA-TABLE:
 *
 */
public abstract class OlapBuilderBaseFileDataTable extends
		OlapBuilderLineDataTable<OlapBuilderDirectoryConnection> implements IOlapBuilderLineReaderTable {

	/**
	 * Both keys are registered on OlapBuilderFileLineDataTable.class; PARTITIONING_STRATEGY also
	 * reports isForPartitioning as true.
	 */
	public static final CdProperty FILE_ENCODING = new CdReadWriteProperty(OlapBuilderFileLineDataTable.class,
			"fileEncoding");
	public static final CdProperty PARTITIONING_STRATEGY = new CdReadWriteProperty(OlapBuilderFileLineDataTable.class,
			"partitioningStrategy") {
		public boolean isForPartitioning() {
			return true;
		}
	};

	/**
	 * Defaults to UTF-8 and is passed unchanged to both the single-file and the multi-file reader.
	 */
	@XmlAttribute(required = true)
	private String fileEncoding = "UTF-8";

	/**
	 * A regex applied to file names to derive partitions; null or blank turns partitioning off,
	 * and ".*" keeps the whole file name as the key.
	 */
	@XmlAttribute(required = false)
	private @Nullable String partitioningStrategy;

	public OlapBuilderBaseFileDataTable() {
	}

	public OlapBuilderBaseFileDataTable(String tableName) {
		super(tableName);
	}

	public OlapBuilderBaseFileDataTable(String tableName, String columnSeparator, String commentMarker,
			boolean withHeader) {
		super(tableName, columnSeparator, commentMarker, withHeader);
	}

	protected static String asTableName(String fileName) {
		return fileName;
	}

	/*
	 * impl
	 */

	@Override
	public boolean isNameReadOnly() {
		// Once a name is set, it can no longer be edited.
		return getName() != null;
	}

	/*
	 * partitioning (by file name)
	 */

	@Nullable
	public String getPartitioningStrategy() {
		return partitioningStrategy;
	}

	/*
	 * properties
	 */

	public String getFileEncoding() {
		return fileEncoding;
	}

	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}

	@Override
	public boolean checkColumnSize() {
		// Column-size checking is a flag on the data source; any other data source type yields
		// false.
		OlapBuilderBaseDataSource<OlapBuilderDirectoryConnection> ds = getDataSource();
		if (ds instanceof OlapBuilderAbstractFileDataSource dataSource) {
			return dataSource.checkColumnSize();
		}
		return false;
	}

	/*
	 * reader
	 */

	@Override
	public CdLineReader createLineReader(OlapRuntimeContext context, OlapBuilderDirectoryConnection openedConnection) {

		// getFileFilter throws for single-file tables, so it must stay inside the multi-file
		// branch below.
		if (this.isSingleFile()) {
			// single
			String fileName = getFileNameForStream();
			return openedConnection.createSingleFileReader(context, fileName, fileEncoding);
		}

		// reader
		CdLineReader reader = openedConnection.createMultiFileReader(context, getName(), isFileNameSorted(), getFileFilter(),
				fileEncoding);
		// A null multi-file reader means no file matched; the error reports the filter expression
		// from getFileNameForStream rather than a file.
		if (reader == null) {
			String fileFilter = getFileNameForStream();
			throw new OlapBuilderErrorException(OlapBuilderErrorCode.NO_FILES_FOUND_FOR_FILTER, fileFilter);
		}

		return reader;
	}

	@Override
	public String getFullNameForEndUser(OlapRuntimeContext context, OlapBuilderDirectoryConnection connection) {
		return connection.getUnderlyingAbsolutePathForUserError(context, getFileName());
	}

	/*
	 * table cache
	 */

	@Override
	protected @Nullable IOlapBuilderTableRowReader createRowReaderForTableCacheRead(OlapBuilderContext context) {
		// no cache (file-system)
		return null;
	}

	@Override
	protected IOlapBuilderTableRowReader decorateRowReaderForTableCache(OlapBuilderContext context,
			IOlapBuilderTableRowReader reader) {
		// none
		return reader;
	}

	/*
	 * Impl
	 */

	protected String getFileNameForStream() {
		return getFileName();
	}

	/*
	 * Impl
	 */

	public boolean isSingleFile() {
		// xxx.txt
		return true;
	}

	/*
	 * partitioning (by file name)
	 */

	@Override
	public boolean hasTablePartitioning() {
		// isSingleFile returns true in this class, so partitioning needs a subclass that overrides
		// it to false and a non-blank strategy; a multi-file table with strategy
		// "sales_(\d{4})\.csv" is then partitioned.
		return !isSingleFile() && CdStringUtils.isNotNullAndNotBlank(partitioningStrategy);
	}

	@Override
	@Nullable
	public String getPartitioningColumnName() {
		// The synthetic column name returned here must match the literal checked in
		// isPartitioningColumn.
		return hasTablePartitioning() ? "ic3-Partition" : null;
	}

	@Override
	public void setPartitioningColumnName(@Nullable String partitioningColumnName) {
		super.setPartitioningColumnName(partitioningColumnName);
	}

	@Override
	boolean shouldCreatePartitionColumn() {
		return hasTablePartitioning();
	}

	@Override
	public boolean isPartitioningColumn(IOlapBuilderDataColumnDef column) {
		return hasTablePartitioning() && "ic3-Partition".equals(column.getName());
	}

	@Override
	protected List<IOlapBuilderTablePartitionKey> doGetPartitionKeys(OlapBuilderContext context,
			OlapBuilderConnectionPool connectionPool, @Nullable OlapBuilderTableRequestedPartitionKeys requestedPartitions) {
		long startNS = System.nanoTime();
		try {
			// requested-partition
			if (requestedPartitions != null) {
				// Requested keys are registered on the context as given, apart from discovery, so
				// they are recorded even when the strategy is blank.
				List<IOlapBuilderTablePartitionKey> rKeys = new ArrayList<>();

				PartitionExtractor extractor = createPartitionExtractor();
				for (String key : requestedPartitions.getKeys()) {
					rKeys.add(new OlapBuilderFileTablePartitionKey(extractor, key));
				}

				context.setRequestedTablePartitionKeys(this, rKeys);
			}

			// discover keys
			if (CdStringUtils.isNullOrBlank(partitioningStrategy)) {
				return Collections.emptyList();
			}
			OlapBuilderDirectoryConnection connection = //
					connectionPool.getOrCreateOpenedConnection(//
							context.asRuntimeContext(), //
							getDataSource()//
					);
			try {
				// each partition for each file
				CdLineReader lineReader = createLineReader(context.asRuntimeContext(), connection);
				if (lineReader == null) {
					return Collections.emptyList();
				}
				// The set merges files that share a partition: sales_2023_01.csv and
				// sales_2023_02.csv under "sales_(\d{4})_.*" both give 2023, so they yield one
				// key. The HashSet leaves the order of the keys unspecified.
				Set<String> partitions = new HashSet<>();
				PartitionExtractor extractor = createPartitionExtractor();

				// foreach file
				lineReader.forEachFileName(fileName -> {
					partitions.add(extractor.extract(fileName));
				});

				// Discovered partitions that are not among the requested keys are dropped, so the
				// result is the intersection of the two.
				if (requestedPartitions != null) {
					partitions.removeIf(partition -> {
						return !requestedPartitions.getKeys().contains(partition);
					});
				}

				// done
				List<IOlapBuilderTablePartitionKey> keys = new ArrayList<>();
				partitions.forEach(partition -> {
					keys.add(new OlapBuilderFileTablePartitionKey(extractor, partition));
				});
				return keys;

			} finally {
				// The pooled connection is released whether discovery returns or throws; the outer
				// finally logs the elapsed time only at debug level.
				connectionPool.releaseOpenedConnection(connection);
			}
		} finally {
			if (OlapLoggers.BUILDER.isDebugEnabled()) {
				OlapLoggers.BUILDER
						.debug("[builder] partition-keys for table [" + getName() + "] in " + CdTimeUtils.formatNanosEx(startNS));
			}
		}
	}

	@Override
	protected IOlapBuilderTableRowReader<OlapBuilderDirectoryConnection> doCreatePartitionTableRowReaders(
			OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, IOlapBuilderTablePartitionKey partitionKey) {

		// The connection is borrowed only to compute the end-user file path and is released before
		// the returned reader is used; the reader receives the pool itself.
		OlapBuilderDirectoryConnection connection = connectionPool.getOrCreateOpenedConnection(//
				context.asRuntimeContext(), //
				getDataSource()//
		);
		try {
			String fullNameForEndUser = getFullNameForEndUser(context.asRuntimeContext(), connection);
			return new OlapBuilderPartitionedLineDataTableRowReader(//
					context, //
					connectionPool, //
					-1, //
					this, //
					fullNameForEndUser, //
					(OlapBuilderFileTablePartitionKey) partitionKey//
			);
		} finally {
			connectionPool.releaseOpenedConnection(connection);
		}
	}

	@Override
	@Nullable
	public String getPartitioningColumnNameX() {
		return getPartitioningColumnName();
	}

	@Override
	@Nullable
	public String getPartitioningColumnNameTableX() {
		throw new CdShouldNotBeHereProgrammingException();
	}

	@Override
	public Object calculatePartition(String currentFileName) {
		if (isSingleFile()) {
			throw new CdShouldNotBeHereProgrammingException();
		}
		// A fresh extractor, with a freshly compiled pattern, is built on every call.
		return createPartitionExtractor().extract(currentFileName);
	}

	public OlapBuilderBaseFileDataTable.PartitionExtractor createPartitionExtractor() {
		// The literal ".*" short-circuits to the identity, because it has no capturing group and
		// the general path would produce an empty key and fail.
		if (".*".equals(partitioningStrategy)) {
			return fileName -> fileName;
		}
		final Pattern pattern = Pattern.compile(partitioningStrategy);
		return fileName -> {
			Matcher matcher = pattern.matcher(fileName);
			StringBuilder sb = new StringBuilder();
			// Every group of every match is appended in order: "(\d+)-(\d+)" on "part-12-3.txt"
			// finds one match, with groups 12 and 3, and yields 123.
			while (matcher.find()) {
				for (int i = 0; i < matcher.groupCount(); i++) {
					sb.append(matcher.group(1 + i));
				}
			}
			String it = sb.toString();
			// No match, or a pattern without groups, leaves the key empty; this is reported as
			// WRONG_PARTITION_STRATEGY with the strategy and the file name.
			if (it.isEmpty()) {
				throw new OlapBuilderErrorException(OlapBuilderErrorCode.WRONG_PARTITION_STRATEGY, partitioningStrategy,
						fileName);
			}
			return it;
		};
	}

	@FunctionalInterface
	public static interface PartitionExtractor {
		String extract(String fileName);
	}

	public Predicate<String> getFileFilter() {
		// check
		if (isSingleFile()) {
			throw new CdShouldNotBeHereProgrammingException();
		}

		String fileFilter = getFileNameForStream();
		return filterAsPredicate(fileFilter);
	}

	@NotNull
	public static Predicate<String> filterAsPredicate(String fileFilter) {
		// A null or blank filter accepts every file. Otherwise the regex must match the whole
		// name, so "sales_.*\.csv" accepts sales_01.csv but not old_sales_01.csv.
		if (CdStringUtils.isNullOrBlank(fileFilter)) {
			return fileName -> true;
		} else {
			final Pattern pattern = Pattern.compile(fileFilter);
			return fileName -> pattern.matcher(fileName).matches();
		}
	}
}
