/*
 * Stores arbitrary Comparable facts in a generic comparable list and turns them into strings for
 * drillthrough. Storage, aggregation and search are inherited, and save and restore write and read
 * the inherited list directly.
 */
package rallemex.iccube.olap.facts.column.columns;

import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.member.OlapMemberKey;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.facts.column.list.IOlapFactComparableList;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.io.IOException;

/**
 * The superclass is extended as a raw type, so the value type is erased, which is why
 * getColumnType reports Object.class.
 */
public class OlapComparableEntityFactColumn extends OlapComparableScalarEntityFactColumn
{
    public OlapComparableEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType)
    {
        super(listFactory, id, valueInputType);
    }

    @Override
    public String getFriendlyTypeName()
    {
        return "object";
    }

    @Override
    protected IOlapFactComparableList createFactPaginatedList(IOlapFactListFactory listFactory)
    {
        return listFactory.createComparableList(this);
    }

    @Override
    protected Class<Object> getColumnType()
    {
        return Object.class;
    }

    @Override
    public OlapScalarEntity getValuedForDrillthrough(int rowId)
    {
        // Reads the list directly, which gives the same value as getRawFact; null maps to the
        // empty entity.
        Comparable value = facts.getQuick(rowId);
        if (value == null)
        {
            return OlapEmptyEntity.INSTANCE;
        }

        // A member is shown through its key's drillthrough string, and any other value through
        // toString.
        if (value instanceof OlapMember)
        {
            OlapMemberKey key = ((OlapMember)value).getKey();
            String keyAsString = key.asStringForDrillthrough();
            return new OlapStringEntity<>(keyAsString);
        }
        else
        {
            String keyAsString = value.toString();
            return new OlapStringEntity<>(keyAsString);
        }
    }

    @Override
    public int getSortOrder()
    {
        // Rank 4 is the highest among these columns, after dates (1) and char strings (2).
        return 4;
    }

    @Override
    protected void doSave(N_BackupContext context, S_BackupOutputStream out) throws IOException
    {
        facts.save(context, out);
    }

    @Override
    protected void doRestore(N_RestoreContext context, S_BackupInputStream in) throws IOException
    {
        facts.restore(context, in);
    }
}
