/*
 * Stores LocalDate facts in a date list, gives each row's date as an int millis value read from
 * that list, and wraps values as date entities for drillthrough. A LocalDateTime compare key is
 * cut down to its date so it can be compared with stored dates. Save and restore go to the date
 * list through a typed reference to the same list the superclass created.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.list.IOlapFactComparableList;
import rallemex.iccube.olap.facts.column.list.IOlapFactDateList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class OlapDateScalarEntityFactColumn extends OlapBaseDateScalarEntityFactColumn<LocalDate>
{
    private final IOlapFactDateList myFacts;

    public OlapDateScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType)
    {
        super(listFactory, id, valueInputType);
        // The cast holds because createFactPaginatedList below returns the list from
        // createDateList, which the superclass stored in facts.
        myFacts = (IOlapFactDateList)facts;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "date";
    }

    @Override
    protected IOlapFactComparableList createFactPaginatedList(IOlapFactListFactory listFactory)
    {
        return listFactory.createDateList(this);
    }

    @Override
    protected Class<LocalDate> getColumnType()
    {
        return LocalDate.class;
    }

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId)
    {
        Comparable rawValue = getRawFact(rowId);
        if (rawValue == null)
        {
            return OlapEmptyEntity.INSTANCE;
        }
        // A non-null raw fact is a LocalDate here, so the cast holds for values this column
        // stored.
        return new OlapDateEntity((LocalDate)rawValue);
    }

    @Override
    public int getQuickDateMillis(int rowId)
    {
        // The list returns the value as an int.
        return myFacts.getQuickDateMillis(rowId);
    }

    @Override
    public int getSortOrder()
    {
        // Shares rank 1 with the date-time column, ahead of char strings (2) and generic objects
        // (4).
        return 1;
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

    @Override
    public Object transformValueForCompare(Comparable value)
    {
        // A date-time key keeps only its date part, so any time on a stored day matches that day's
        // value; other keys pass through unchanged.
        if (value instanceof LocalDateTime)
        {
            return ((LocalDateTime)value).toLocalDate();
        }
        return value;
    }
}
