/*
 * Normalises key values for a dimension that always reports itself as time, according to a key
 * type chosen after construction. setKeyType picks DATE or DATE_TIME. Until it is called, keyType
 * stays null and adaptKeyValue returns every value unchanged. With DATE keys, date-times are cut
 * down to their date and lists are converted element by element. With DATE_TIME keys, plain dates
 * become the start of that day. The locale is only stored and returned, and it may be null.
 */
package rallemex.iccube.olap.entity.special.time;

import rallemex.common.collection.CdComparableArray;
import rallemex.common.collection.CdIComparableList;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class OlapTimeDimension extends OlapDimension
{

    public OlapTimeDimension(IOlapBuilderDimensionDef dimensionDef, OlapSchema schema, IOlapFactListFactory listFactory, int dimensionIndex, String name, boolean isDefaultTimeDimension, boolean isFactIndexing, boolean isIndexingByRange, @Nullable Locale locale)
    {
        super(dimensionDef, schema, listFactory, dimensionIndex, isFactIndexing, name, isIndexingByRange);
        this.isDefaultTimeDimension = isDefaultTimeDimension;
        this.locale = locale;
    }

    @Override
    public boolean isTime()
    {
        return true;
    }

    @Override
    public boolean isDefaultTimeDimension()
    {
        return isDefaultTimeDimension;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Comparable adaptKeyValue(Comparable javaNativeDataValue)
    {
        // A null keyType means setKeyType has not run yet, so no conversion is done.
        if (keyType == null)
        {
            return javaNativeDataValue;
        }
        else if (keyType == KeyType.DATE)
        {
            if (javaNativeDataValue instanceof LocalDateTime date)
            {
                return date.toLocalDate();
            }

            // A list key is rebuilt by adapting each element recursively, so a list of two
            // date-times becomes a list of their two dates.
            if (javaNativeDataValue instanceof CdIComparableList array)
            {
                Comparable[] transformedArr = new Comparable[array.size()];

                for (int i = 0; i < array.size(); i++)
                {
                    Object v = array.get(i);

                    // Nested lists are not descended into: the check excludes them even though a
                    // list is itself Comparable.
                    if ((v instanceof Comparable c) && !(v instanceof CdIComparableList))
                    {
                        transformedArr[i] = adaptKeyValue(c);
                    }
                    else
                    {
                        // One element that is not comparable, or is itself a list, makes the whole
                        // original list come back unconverted instead of a partly converted copy.
                        return javaNativeDataValue;
                    }
                }
                return new CdComparableArray(transformedArr);
            }
        }
        else if (javaNativeDataValue instanceof LocalDate date)
        {
            // With DATE_TIME keys, a LocalDate becomes midnight (00:00:00.000) of that day so it
            // compares with date-time keys.
            return date.toLocalDateTime(new LocalTime(0, 0, 0, 0));
        }

        return javaNativeDataValue;
    }

    public void setKeyType(boolean hasTimeLevel)
    {
        // This flag decides which branch adaptKeyValue takes from then on.
        this.keyType = hasTimeLevel ? KeyType.DATE_TIME : KeyType.DATE;
    }

    @Nullable
    public Locale getLocale()
    {
        return locale;
    }

    enum KeyType
    {
        DATE, DATE_TIME
    }

    private final boolean isDefaultTimeDimension;
    @Nullable
    private final Locale locale;
    /**
     * Stays null until setKeyType is called.
     */
    @Nullable
    private KeyType     keyType;

}
