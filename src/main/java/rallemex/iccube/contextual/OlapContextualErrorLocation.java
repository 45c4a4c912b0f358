package rallemex.iccube.contextual;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.CdErrorLocation;
import rallemex.iccube.exception.OlapErrorLocation;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Where a contextual error lies: the path of the items that were pushed on the error manager when
 * the error was reported (outermost first), the property of the innermost item if known, and a
 * location within that property's value (e.g. an MDX parser location) if known.
 */
public class OlapContextualErrorLocation extends OlapErrorLocation {

    private static final long serialVersionUID = -2205372925874052493L;

    private final ArrayList<String> contexts;

    @Nullable
    private final String property;

    @Nullable
    private final CdErrorLocation location;

    public OlapContextualErrorLocation(List<String> contexts, @Nullable String property, @Nullable CdErrorLocation location) {
        // Copied so that later changes to the caller's list do not move this location.
        this.contexts = new ArrayList<>(contexts);
        this.property = property;
        this.location = location;
    }

    @Override
    public void updateLocationRange(int from, int to) {
        // The inner location is changed in place; without one this does nothing.
        if (location != null) {
            location.updateLocationRange(from, to);
        }
    }

    @Override
    public int from() {
        // -1 when there is no inner location, e.g. an error on a whole property.
        return location != null ? location.from() : -1;
    }

    @Override
    public int lineNumber() {
        return location != null ? location.lineNumber() : -1;
    }

    /**
     * Example: "Sales / Customers / Geography (name) line 2".
     */
    @Override
    public String asString(CdBabylonService babylon) {
        // With no item pushed the path is empty, e.g. " (name)" for a property "name".
        final StringBuilder sb = new StringBuilder(String.join(" / ", contexts));
        if (property != null) {
            sb.append(" (").append(property).append(")");
        }
        if (location != null) {
            sb.append(" ").append(location.asString(babylon));
        }
        return sb.toString();
    }
}
