/*
 * Stores the values of a level's user-defined, non-attribute member properties column by column,
 * one fact column per property, with row N holding the values from the N-th add that stored
 * anything. The first such add fixes the property list and builds the columns. Later adds are
 * checked against that list and append one value to every column; an empty map is first filled
 * with nulls for the level's properties. Readers find a property by identity or, as a fallback, by
 * name, and get an empty entity when the row, list or column is absent.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.common.collection.CdCollections;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.OlapEmptyEntity;
import rallemex.iccube.olap.entity.OlapScalarEntityFactory;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.iccube.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumn;
import rallemex.iccube.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.iccube.olap.facts.column.columns.OlapFactMemberPropertyColumnId;
import rallemex.iccube.olap.facts.column.list.IOlapFactListFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class OlapMemoryPropertiesColumn {
    /**
     * The shallow size is the same for every instance, so it is computed once and cached; -1 means
     * not yet computed.
     */
    private static long SHALLOW_SIZE_OF = -1;
    private final IOlapFactListFactory listFactory;
    private final OlapLevel level;
    /**
     * Null until the first add that stores anything; afterwards a property's position in this list
     * is the index of its column in values.
     */
    private ArrayList<OlapUserDefinedMemberProperty> properties;
    private IOlapFactColumn[] values;

    public OlapMemoryPropertiesColumn(IOlapFactListFactory listFactory, OlapLevel level) {
        this.listFactory = listFactory;
        this.level = level;
    }

    public boolean hasProperties() {
        return properties != null && !properties.isEmpty();
    }

    public List<OlapUserDefinedMemberProperty> getProperties() {
        return properties == null ? Collections.emptyList() : properties;
    }

    public long sizeOf() {
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        if (values != null) {
            for (IOlapFactColumn value : values) {
                // Null entries add nothing to the size.
                size += value == null ? 0 : value.sizeOf();
            }
        }
        return size;
    }

    /**
     * The first call fixes the property list, with attributes removed. Later calls must bring a
     * map with as many non-attribute properties that shares properties with the stored list,
     * otherwise they throw.
     */
    private void init(OlapMemberPropertiesValues propertyMap) {
        if (propertyMap.isEmpty()) {
            throw new CdShouldNotBeHereProgrammingException();
        }
        if (properties == null) {
            properties = propertyMap.getProperties().stream()
                    .filter(property -> !property.isAttribute())
                    .collect(Collectors.toCollection(ArrayList::new));
            setupValuesColumns();
        } else {
            // The map's non-attribute properties are counted and compared with the filtered list.
            if (properties.size() != propertyMap.getProperties().stream().filter(property -> !property.isAttribute()).count()) {
                throw new CdShouldNotBeHereProgrammingException();
            }
            if (!CdCollections.intersect(properties, propertyMap.getProperties())) {
                throw new CdShouldNotBeHereProgrammingException();
            }
        }
    }

    private void setupValuesColumns() {
        values = new IOlapFactColumn[properties.size()];
        for (int i = 0; i < values.length; i++) {
            OlapUserDefinedMemberProperty property = properties.get(i);
            if (!property.isAttribute()) {
                values[i] = createColumn(listFactory, property.getName(), property.getInputType());
            }
        }
    }

    /**
     * An empty map still produces a row: each non-attribute property of the level is put with a
     * null value, so every column gets an entry. Nothing is added only when the level has no such
     * property.
     */
    public void add(OlapMemberPropertiesValues propertyMap) {
        if (propertyMap.isEmpty()) {
            List<OlapUserDefinedMemberProperty> levelProperties = level.getMemberProperties(null);
            for (OlapUserDefinedMemberProperty levelProperty : levelProperties) {
                if (!levelProperty.isAttribute()) {
                    propertyMap.put(levelProperty, null);
                }
            }
            if (propertyMap.isEmpty()) {
                return;
            }
        }
        init(propertyMap);
        if (properties != null) {
            // Each stored column gets exactly one new value, which keeps all columns the same
            // length.
            for (int i = 0; i < properties.size(); i++) {
                OlapUserDefinedMemberProperty property = properties.get(i);
                if (!property.isAttribute()) {
                    Object value = propertyMap.get(property);
                    (values[i]).addNewValue(value);
                }
            }
        }
    }

    public boolean isSamePropertyValue(int dataHandlerIdx, OlapUserDefinedMemberProperty property, Object value) {
        // An index of -1 means no row, and with no stored properties nothing can differ, so both
        // cases count as the same value.
        if (dataHandlerIdx == -1 || properties == null) {
            return true;
        }
        int index = properties.indexOf(property);
        return values[index].compareToValueForCompare(value, dataHandlerIdx) == 0;
    }

    @Nullable
    public OlapScalarEntity getValue(int dataHandlerIdx, OlapUserDefinedMemberProperty property) {
        if (properties == null) {
            return OlapEmptyEntity.INSTANCE;
        }
        // A property not in the list gives index -1, which getPropertyValue turns into an empty
        // entity.
        int index = properties.indexOf(property);
        return getPropertyValue(dataHandlerIdx, index);
    }

    @Nullable
    public OlapScalarEntity getFallbackValue(int dataHandlerIdx, String propertyName) {
        // Matches the first stored property whose name equals propertyName, ignoring case.
        int index = getPropertyIdx(propertyName);
        return getPropertyValue(dataHandlerIdx, index);
    }

    private OlapScalarEntity getPropertyValue(int dataHandlerIdx, int index) {
        if (dataHandlerIdx == -1 || properties == null) {
            return OlapEmptyEntity.INSTANCE;
        }
        if (index < 0) {
            return OlapEmptyEntity.INSTANCE;
        }
        IOlapFactColumn valueColumn = values[index];
        if (valueColumn == null) {
            return OlapEmptyEntity.INSTANCE;
        }
        return OlapScalarEntityFactory.create(valueColumn.getValueAsObject(dataHandlerIdx));
    }

    private IOlapFactColumn createColumn(IOlapFactListFactory listFactory, String property, OlapBuilderInputType type) {
        // The column id combines the level with the property name.
        IOlapFactColumnId id = new OlapFactMemberPropertyColumnId(level, property);
        return type.createScalarEntityFactColumn(listFactory, id);
    }

    private int getPropertyIdx(String propertyName) {
        if (properties == null) {
            return -1;
        }
        for (int i = 0; i < properties.size(); i++) {
            OlapUserDefinedMemberProperty property = properties.get(i);
            if (property.getName().equalsIgnoreCase(propertyName)) {
                return i;
            }
        }
        return -1;
    }

    public void trimToSize() {
        // Shrinks the property list and each existing column to its current size.
        if (properties != null) {
            properties.trimToSize();
        }
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    values[i].trimToSize();
                }
            }
        }
    }

}
