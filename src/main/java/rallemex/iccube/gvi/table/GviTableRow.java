/*
 * Collects a row's cells in insertion order, with overloads that turn a String or Map into a cell
 * first; an optional string property map is created on first use.
 */
package rallemex.iccube.gvi.table;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Value Object for json.
 */
public class GviTableRow {

    private final List<GviTableCell> cells = Lists.newArrayList();
    private Map<String, String> customProperties = null;

    public void addCell(String value) {
        this.addCell(new GviTableCell(value));
    }

    public void addCell(Map value) {
        this.addCell(new GviTableCell(value));
    }

    public void addCell(GviTableCell cell) {
        this.cells.add(cell);
    }

    public void setCustomProperty(String propertyKey, String propertyValue) {
        if (customProperties == null) {
            customProperties = Maps.newHashMap();
        }
        if (propertyKey == null || propertyValue == null) {
            throw new RuntimeException("Null keys/values are not allowed.");
        }
        customProperties.put(propertyKey, propertyValue);
    }

    /**
     * Returns the live cell list, which GviTable both checks and pads through addCell, so both see
     * the same cells.
     */
    public List<GviTableCell> getCells() {
        return cells;
    }
}
