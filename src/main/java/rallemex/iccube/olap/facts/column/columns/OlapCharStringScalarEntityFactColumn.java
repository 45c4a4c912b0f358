/*
 * Keeps string facts in a character-string list that the superclass creates through
 * createFactPaginatedList, and holds a second, typed reference to that same list. A compare
 * against a key happens in two steps: transformValueForCompare turns the key into the list's char
 * form, then compareToValueForCompare compares that form with one row, so the second call expects
 * exactly what the first returned. Binary search, case-insensitive search and match, save and
 * restore all go straight to the list.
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
import rallemex.iccube.olap.facts.column.list.IOlapFactCharStringList;
import rallemex.iccube.olap.facts.column.list.IOlapFactComparableList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class OlapCharStringScalarEntityFactColumn extends OlapComparableScalarEntityFactColumn<String> implements IOlapStringFactColumn
{
    private final IOlapFactCharStringList myFacts;

    public OlapCharStringScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType)
    {
        super(listFactory, id, valueInputType);
        // The superclass constructor has already stored the list from createCharStringList in
        // facts, so this cast holds; it has to come after super() because facts is only set there.
        myFacts = (IOlapFactCharStringList)facts;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "string (char)";
    }

    @Override
    public OlapScalarEntityTidyType getTidyEntityType()
    {
        return OlapScalarEntityTidyType.CHARACTER;
    }

    @Override
    protected IOlapFactComparableList createFactPaginatedList(IOlapFactListFactory listFactory)
    {
        return listFactory.createCharStringList(this);
    }

    @Override
    protected Class<String> getColumnType()
    {
        return String.class;
    }

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId)
    {
        // A null raw fact becomes the shared empty entity, and any other value is wrapped as a
        // string entity for drillthrough.
        Comparable rawValue = getRawFact(rowId);
        if (rawValue == null)
        {
            return OlapEmptyEntity.INSTANCE;
        }
        return new OlapStringEntity<>((String)rawValue);
    }

    @Override
    public String getValueAsObject(int rowId)
    {
        return myFacts.getQuick(rowId);
    }

    /**
     * The key must be a String; the list turns it into the char form once, so each later row
     * compare can skip the conversion.
     */
    @Override
    public Object transformValueForCompare(Comparable value)
    {
        return myFacts.getChars((String)value);
    }

    @Override
    public int compareToValueForCompare(Object value, int rowId)
    {
        // The cast back to char[] depends on value coming from transformValueForCompare on this
        // column.
        return myFacts.compareToChars((char[])value, rowId);
    }

    @Override
    public int getSortOrder()
    {
        // Gives this column rank 2, between the date columns (1) and the generic object column
        // (4), for any ordering that uses getSortOrder.
        return 2;
    }

    /**
     * A key that is not a String cannot match any stored row, so Integer.MIN_VALUE comes back in
     * place of an insertion point; a String key uses the list's own search.
     */
    @Override
    public int binarySearch(CdPaginatedIntList sortList, Comparable compKey, @Nullable IOlapFactExtraComparator extraComparator)
    {
        if (compKey instanceof String)
        {
            return myFacts.binarySearch(sortList, (String)compKey, extraComparator);
        }
        return Integer.MIN_VALUE;
    }

    @Override
    public int binarySearchIgnoreCase(CdPaginatedIntList sortList, String lookupName)
    {
        return myFacts.binarySearchIgnoreCase(sortList, lookupName);
    }

    @Override
    public boolean equalsIgnoreCase(int rowId, String name)
    {
        return myFacts.equalsIgnoreCase(rowId, name);
    }

    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException
    {
        myFacts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException
    {
        myFacts.restore(context, in);
    }
}
