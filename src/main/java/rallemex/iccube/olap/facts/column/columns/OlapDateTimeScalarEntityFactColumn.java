/*
 * Stores LocalDateTime facts in a date-time list, gives each row's date-time as a long millis
 * value read from that list, and wraps values as date-time entities for drillthrough. Save and
 * restore go to that list through a typed reference to the same list the superclass created, and
 * sorting, aggregation and lookup come from the superclasses.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.list.IOlapFactComparableList;
import rallemex.iccube.olap.facts.column.list.IOlapFactDateTimeList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

import org.joda.time.LocalDateTime;

public class OlapDateTimeScalarEntityFactColumn extends OlapBaseDateScalarEntityFactColumn<LocalDateTime>
{
    private final IOlapFactDateTimeList myFacts;

    public OlapDateTimeScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType)
    {
        super(listFactory, id, valueInputType);
        // The cast holds because createFactPaginatedList returns the list from createDateTimeList,
        // which the superclass stored in facts during construction.
        myFacts = (IOlapFactDateTimeList)facts;
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "datetime";
    }

    @Override
    protected IOlapFactComparableList createFactPaginatedList(IOlapFactListFactory listFactory)
    {
        return listFactory.createDateTimeList(this);
    }

    @Override
    protected Class<LocalDateTime> getColumnType()
    {
        return LocalDateTime.class;
    }

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId)
    {
        Comparable rawValue = getRawFact(rowId);
        if (rawValue == null)
        {
            return OlapEmptyEntity.INSTANCE;
        }
        // A non-null raw fact here is a LocalDateTime, so the cast holds for values this column
        // stored.
        return new OlapDateTimeEntity((LocalDateTime)rawValue);
    }

    @Override
    public long getQuickDateTimeMillis(int rowId)
    {
        // The list returns a long, unlike the date column's int, which leaves room for a full
        // date-time value.
        return myFacts.getQuickDateTimeMillis(rowId);
    }

    @Override
    public int getSortOrder()
    {
        // Same rank as the date column, so the two date-based columns share the lowest sort value.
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
}
