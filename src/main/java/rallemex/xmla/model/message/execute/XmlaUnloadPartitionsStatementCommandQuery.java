/*
 * Request to unload partitions of a schema, naming a data source, a data table and a list of
 * partitions, plus a flag telling whether that list is a range. It reports itself as a life-cycle,
 * partition-unload and write operation of kind LOAD. It has no copy constructor, and
 * duplicateForLoadTesting always throws a RuntimeException, so this request cannot be duplicated
 * for load testing.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaQueryKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Describes an XMLA schema unload partitions request.
 */
public class XmlaUnloadPartitionsStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
	public static final String NAME = "UNLOAD_PARTITIONS";

	private final String dataSourceName;
	private final String dataTableName;
	/**
	 * Stored and returned as given. This class does not check the flag against the contents or
	 * size of partitions.
	 */
	private final boolean partitionsAsRange;
	/**
	 * The caller's list reference is kept and returned directly by getPartitions, so later changes
	 * to that list are visible through this request.
	 */
	private final List<String> partitions;


	public XmlaUnloadPartitionsStatementCommandQuery(String uuid, String sessionId, String statement, String schema,
													 String dataSourceName, String dataTableName, boolean partitionsAsRange,
													 List<String> partitions, int waitS, int cancelS, List<XmlaProperty> properties) {
		super(uuid, sessionId, statement, schema, waitS, cancelS, properties);

		this.dataSourceName = dataSourceName;
		this.dataTableName = dataTableName;
		this.partitionsAsRange = partitionsAsRange;
		this.partitions = partitions;
	}

	@Override
	public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName,
											 @Nullable String newSchemaDefinition, @Nullable String newStatement) {
		throw new RuntimeException("internal error: not supported yet");
	}

	@Override
	public boolean isSchemaLifeCycle() {
		return true;
	}

	@Override
	public boolean isUnloadPartitions() {
		return true;
	}

	@Override
	@Nullable
	public String getSchemaFactoryFileName() {
		return null;
	}

	@Override
	public boolean isSchemaWrite() {
		return true;
	}

	@Override
	public XmlaQueryKind getKind() {
		return XmlaQueryKind.LOAD;
	}

	@Override
	public String getUserFriendlyTypeName() {
		return "XMLA UNLOAD_PARTITIONS";
	}

	@Override
	public boolean isMonitored() {
		return true;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public String getDataTableName() {
		return dataTableName;
	}

	public boolean isPartitionsAsRange() {
		return partitionsAsRange;
	}

	public List<String> getPartitions() {
		return partitions;
	}

	@Override
	public String toString() {
		// Prints only the name constant and schema. Data source, table and partitions are not
		// included.
		return NAME + " " + schema;
	}
}
