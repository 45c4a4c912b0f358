/*
 * Column storing strings in a list kept as modified UTF-8, exposing rows as Strings for display,
 * drillthrough and search. Comparison against a key, sorted and case-insensitive searches,
 * case-insensitive equality and backup are all passed to that specialized list. The superclass
 * owns the list as facts; this class keeps the same object under its narrower type for those
 * calls.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.facts.column.list.IOlapFactComparableList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.facts.column.list.IOlapFactModifiedUtf8StringList;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapModifiedUtf8StringScalarEntityFactColumn
		extends OlapComparableScalarEntityFactColumn<String> implements IOlapStringFactColumn {

	/**
	 * The inherited facts list seen under its specialized type, so string-specific calls need no
	 * cast each time.
	 */
	private final IOlapFactModifiedUtf8StringList myFacts;

	public OlapModifiedUtf8StringScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id,
			OlapBuilderInputType valueInputType) {
		super(listFactory, id, valueInputType);
		// The cast holds because createFactPaginatedList builds this list type.
		myFacts = (IOlapFactModifiedUtf8StringList)facts;
	}

	@Override
    public String getFriendlyTypeName() {
		return "string (utf8)";
	}

	@Override
    public OlapScalarEntityTidyType getTidyEntityType() {
		return OlapScalarEntityTidyType.CHARACTER;
	}

	@Override
	protected IOlapFactComparableList createFactPaginatedList(IOlapFactListFactory listFactory) {
		return listFactory.createModifiedUtf8StringList(this);
	}

	@Override
	protected Class<String> getColumnType() {
		return String.class;
	}

	@Override
	public OlapScalarEntity getValuedForDrillthrough(int rowId) {
		// Null rows map to the empty entity; others are wrapped as string entities.
		Comparable rawValue = getRawFact(rowId);
		if (rawValue == null) {
			return OlapEmptyEntity.INSTANCE;
		}
		return new OlapStringEntity<>((String) rawValue);
	}

	@Override
	public byte[] getUnderlyingHackValue(int rowId) {
		return myFacts.getUnderlyingHackValue(rowId);
	}

	@Override
	public String getValueAsObject(int rowId){
		return myFacts.getQuick(rowId);
	}

	/**
	 * Keys stay as given because compareToValueForCompare compares a String key directly with the
	 * row's stored form through the list; a non-String key would fail its cast there.
	 */
	@Override
	public Object transformValueForCompare(Comparable value) {
		return value;
	}

	@Override
	public int compareToValueForCompare(Object value, int rowId) {
		return myFacts.compareToModifiedUtf8((String) value, rowId);
	}

	@Override
	public int getSortOrder() {
		return 3;
	}

	/**
	 * Only String keys are searched, the list returning a position in sortList on a hit; other
	 * keys give Integer.MIN_VALUE, as in the other columns.
	 */
	@Override
	public int binarySearch(CdPaginatedIntList sortList, Comparable compKey,
                            @Nullable IOlapFactExtraComparator extraComparator) {
		if (compKey instanceof String) {
			return myFacts.binarySearch(sortList, (String) compKey, extraComparator);
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Case-insensitive search and equality are both done by the list against its stored strings.
	 */
	@Override
	public int binarySearchIgnoreCase(CdPaginatedIntList sortList, String lookupName) {
		return myFacts.binarySearchIgnoreCase(sortList, lookupName);
	}

	@Override
	public boolean equalsIgnoreCase(int rowId, String name) {
		return myFacts.equalsIgnoreCase(rowId, name);
	}

    /**
     * Backup writes and reads the list's own format.
     */
    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException {
        myFacts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException {
        myFacts.restore(context, in);
    }
}
