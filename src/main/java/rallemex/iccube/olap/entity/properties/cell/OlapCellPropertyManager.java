/*
 * Registry of the intrinsic cell properties, indexed by name without regard to case. The static
 * initializer registers fifteen properties before any lookup can run, and the class cannot be
 * instantiated. Callers resolve a property name, whatever its case, to the single shared instance;
 * because properties compare by identity, that shared instance must be used as the key in per-cell
 * maps.
 */
package rallemex.iccube.olap.entity.properties.cell;

import rallemex.iccube.olap.util.CdCaseInsensitiveHashMap;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class OlapCellPropertyManager {

	/**
	 * Case-insensitive keys let "format_string" and "FORMAT_STRING" resolve to the same property.
	 */
	private static final Map<String, OlapCellProperty> properties = new CdCaseInsensitiveHashMap<>();

	static {
		registerProperty(OlapIntrinsicCellProperties.ACTION_TYPE);
		registerProperty(OlapIntrinsicCellProperties.BACK_COLOR);
		registerProperty(OlapIntrinsicCellProperties.CELL_ORDINAL);
		registerProperty(OlapIntrinsicCellProperties.FONT_FLAGS);
		registerProperty(OlapIntrinsicCellProperties.FONT_NAME);
		registerProperty(OlapIntrinsicCellProperties.FONT_SIZE);
		registerProperty(OlapIntrinsicCellProperties.FORE_COLOR);
		registerProperty(OlapIntrinsicCellProperties.FORMAT_STRING);
		registerProperty(OlapIntrinsicCellProperties.FORMATTED_VALUE);
		registerProperty(OlapIntrinsicCellProperties.FORMATTED_VALUE_EX);
		registerProperty(OlapIntrinsicCellProperties.LANGUAGE);
		registerProperty(OlapIntrinsicCellProperties.UPDATEABLE);
		registerProperty(OlapIntrinsicCellProperties.VALUE);
		registerProperty(OlapIntrinsicCellProperties.ICC_STYLE);
		registerProperty(OlapIntrinsicCellProperties.ICC_CLASS_NAME);
	}

	private OlapCellPropertyManager() {
	}

	private static void registerProperty(final OlapCellProperty property) {
		// Keyed by getName, not the XMLA name; registering a second property with the same name,
		// in any case, would replace the first.
		properties.put(property.getName(), property);
	}

	public static Collection<OlapCellProperty> getAllProperties() {
		// Returns the map's values collection directly rather than a copy.
		return properties.values();
	}

	@Nullable
	public static OlapCellProperty getProperty(final String name) {
		// Returns null for a name that was never registered.
		return properties.get(name);
	}
}
