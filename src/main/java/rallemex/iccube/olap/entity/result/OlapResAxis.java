/*
 * Holds one axis of a query result: its name, whether NON EMPTY was requested, the tuples laid
 * along it, the dimension properties requested and their evaluated values per member. Most
 * accessors return these as given, while getAnyTuple and getHierarchyCount read only the first
 * tuple. memberProperties fills column-oriented output for one member: for each requested property
 * it appends one value to the list stored under the property's name and folds that value's type
 * into a per-name type map. Calling it once per member in order makes the lists grow row by row,
 * and leaves each type entry as the column's common type or MIXED.
 */
package rallemex.iccube.olap.entity.result;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.properties.member.OlapMemberPropertyValues;
import rallemex.iccube.olap.entity.result.model.IResAxis;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapResAxis implements IResAxis
{
    private final OlapResAxisName                               name;
    private final boolean                                       hasNonEmptyKeyword;
    private final List<OlapTuple>                               tuples;
    private final List<OlapResScopedDimensionProperty>          requestedProperties;
    /**
     * Keyed by member; a member with no entry has no evaluated properties, and memberProperties
     * then writes NULL for each of them.
     */
    private final Map<OlapMember, OlapMemberPropertyValues>     propertyValues;

    // ---------------------------------------------------------------------------

    public OlapResAxis(OlapResAxisName                          name,
                       boolean                                  hasNonEmptyKeyword,
                       List<OlapTuple>                          tuples,
                       List<OlapResScopedDimensionProperty>     requestedProperties,
                       Map<OlapMember, OlapMemberPropertyValues> propertyValues)
    {
        this.name                = name;
        this.hasNonEmptyKeyword  = hasNonEmptyKeyword;
        this.tuples              = tuples;
        this.requestedProperties = requestedProperties;
        this.propertyValues      = propertyValues;
    }

    // ---------------------------------------------------------------------------

    @Override
    public OlapResAxisName getName()
    {
        return name;
    }

    /**
     * Tidy paging is decided by the axis name's role, not by anything stored on the axis.
     */
    public boolean isTidyPaging()
    {
        return name.isTidyPaging();
    }

    public boolean hasNonEmptyKeyword()
    {
        return hasNonEmptyKeyword;
    }

    // ---------------------------------------------------------------------------

    @Override
    public List<OlapTuple> getTuples()
    {
        return tuples;
    }


    @Override
    public int getTupleCount()
    {
        return tuples.size();
    }

    @Override
    @Nullable
    public OlapTuple getAnyTuple()
    {
        // An empty axis has no tuple to return, so callers must handle null.
        if (tuples.isEmpty())
            return null;
        else
            return tuples.get(0);
    }

    public int getHierarchyCount()
    {
        OlapTuple aTuple = getAnyTuple();
        // Every tuple is taken to have as many members as the first one; an axis with no tuples
        // reports 0 hierarchies.
        return (aTuple != null ? aTuple.getMemberCount() : 0);
    }

    // ---------------------------------------------------------------------------

    @Override
    public List<OlapResScopedDimensionProperty> getRequestedProperties()
    {
        return requestedProperties;
    }

    @Override
    public Map<OlapMember, OlapMemberPropertyValues> getPropertyValues()
    {
        return propertyValues;
    }

    // ---------------------------------------------------------------------------

    public void memberProperties(Map<String, List<Object>>                   dpValues,
                                 Map<String, OlapScalarEntityTidyType>       dpTypes,
                                 OlapMember                                  member,
                                 List<OlapResScopedDimensionProperty>        properties)
    {
        // Looked up once per call; a null result sends every property down the NULL branch below.
        OlapMemberPropertyValues evalValues = propertyValues.get(member);
        for (OlapResScopedDimensionProperty property : properties)
        {
            Object value;
            OlapScalarEntityTidyType valueType;


            // The caller must have put a list under each property name beforehand, since a missing
            // list makes the add below throw a NullPointerException.
            List<Object> values  = dpValues.get(property.getName());


            // Null entry case : no values at all
            if (evalValues != null)
            {
                // Eval value and check null / type
                OlapScalarEntity evalValue = evalValues.getPropertyValue(property);
                // A property not evaluated for this member becomes a null value with type NULL,
                // the same as a member with no entry at all.
                if (evalValue != null)
                {
                    // Value and type both come from the same entity, so the stored value and its
                    // recorded type always match.
                    value     = evalValue.toTidyTableValue();
                    valueType = evalValue.toTidyTableValueType();
                }
                else {
                    value     = null;
                    valueType = OlapScalarEntityTidyType.NULL;
                }
            }
            else
            {
                value     = null;
                valueType = OlapScalarEntityTidyType.NULL;
            }

            // Save entry and type
            values.add(value);

            // Folding rule: a missing or NULL type takes the new type; a different non-NULL type
            // turns the column MIXED. Example: STRING, then NULL (stays STRING), then NUMERIC
            // gives MIXED, and NULL followed by STRING ends as STRING.
            OlapScalarEntityTidyType dpType = dpTypes.get(property.getName());

            // First non-null values & check of inconsistency
            if ((dpType == null) || (dpType == OlapScalarEntityTidyType.NULL))
                dpTypes.put(property.getName(), valueType);
            else if ((dpType != valueType)
            		&& (valueType != null) && (valueType != OlapScalarEntityTidyType.NULL))
            	dpTypes.put(property.getName(), OlapScalarEntityTidyType.MIXED);
        }
    }

    // ---------------------------------------------------------------------------

    @Override
    public String toString()
    {
        return name.toString();
    }

    // ---------------------------------------------------------------------------
}
