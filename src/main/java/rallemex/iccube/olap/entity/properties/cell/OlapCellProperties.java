/*
 * Holds the settings of a cell-producing entity: caption, description, folder, visibility, solve
 * order, caching, scope isolation, aggregation and empty-is-zero, plus a set of cell property
 * values. Those values are kept twice: in the list given to the constructor, in insertion order,
 * and in a map keyed by property object for lookup. addCellPropertyValue and setFormatString
 * update both. The caption is parsed by the nested OlapLocalizedCaption so that it can differ by
 * locale.
 */
package rallemex.iccube.olap.entity.properties.cell;

import rallemex.common.utils.CdStringUtils;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.cmember.OlapScopeIsolation;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class OlapCellProperties {

	@Nullable private final OlapLocalizedCaption caption;
	@Nullable private final String description;
	@Nullable private final String displayFolder;
	@Nullable private final String associatedMeasureGroup;
	/**
	 * This field is the list the caller passes in; it is not copied.
	 */
	@Nullable private final List<OlapEntityIdentifier> nonEmptyBehavior;
	private final int visible;
	private final int solveOrder;
	@Nullable private final Boolean isCached;
	@Nullable private final OlapScopeIsolation scopeIsolation;
	@Nullable private final OlapAggregationType aggregationType;
	private final List<OlapCellPropertyValue> cellPropertyValues;
	/**
	 * Lookup index over cellPropertyValues; because OlapCellProperty compares by identity, keys
	 * must be the same property objects.
	 */
	private final Map<OlapCellProperty, OlapCellPropertyValue> cellProperties;

	/**
	 * Left non-final and three-valued: null means not set, which isEmptyIsZeroDefined tells apart
	 * from an explicit false.
	 */
	@Nullable private Boolean emptyIsZero;

	public OlapCellProperties() {
		// Defaults: visible is 1, solve order is 0, and a new mutable list lets the add methods
		// append.
		this(null, null, null, null, null, 1, 0, null, null, null, null, new ArrayList<>());
	}

	public OlapCellProperties(
		@Nullable final String caption,
		@Nullable final String description,
		@Nullable final String displayFolder,
		@Nullable final String associatedMeasureGroup,
		@Nullable final List<OlapEntityIdentifier> nonEmptyBehavior,
		final int visible,
		final int solveOrder,
        @Nullable final Boolean isCached,
		@Nullable final OlapScopeIsolation scopeIsolation,
		@Nullable final OlapAggregationType aggregationType,
		@Nullable final Boolean emptyIsZero,
		final List<OlapCellPropertyValue> cellPropertyValues
	) {
		// A caption wrapper is always created, even for a null caption; that wrapper then returns
		// null from get.
		this.caption = new OlapLocalizedCaption(caption);
		this.description = description;
		this.displayFolder = displayFolder;
		this.associatedMeasureGroup = associatedMeasureGroup;
		this.nonEmptyBehavior = nonEmptyBehavior;
		this.visible = visible;
		this.solveOrder = solveOrder;
		this.isCached = isCached;

		this.scopeIsolation = scopeIsolation;
		this.aggregationType = aggregationType;
		this.emptyIsZero = emptyIsZero;
		// The caller's list is kept rather than copied and later methods append to it, so it must
		// be mutable.
		this.cellPropertyValues = cellPropertyValues;
		this.cellProperties = new HashMap<>();

		for(int idx = 0; idx < cellPropertyValues.size(); idx++) {
			final OlapCellPropertyValue cellPropertyValue = cellPropertyValues.get(idx);
			// If two values target the same property, the later one wins in the map, but both stay
			// in the list.
			this.cellProperties.put(cellPropertyValue.getProperty(), cellPropertyValue);
		}
	}

	public List<OlapCellPropertyValue> getCellPropertyValues() {
		return cellPropertyValues;
	}

	@Nullable
	public OlapCellPropertyValue getCellPropertyValue(final OlapCellProperty property) {
		return cellProperties.get(property);
	}

	public void addCellPropertyValue(final OlapStringMdxCellPropertyValue cellPropertyValue) {
		cellProperties.put(cellPropertyValue.getProperty(), cellPropertyValue);
		cellPropertyValues.add(cellPropertyValue);
	}

	@Nullable
	public String getCaption(final Locale locale) {
		if(caption == null) {
			return null;
		}
		return caption.get(locale);
	}

	@Nullable
	public String getDescription(final Locale locale) {
		// The locale argument is not used; the same description is returned for every locale.
		return description;
	}

	@Nullable
	public String getDisplayFolder() {
		return displayFolder;
	}

	@Nullable
	public String getAssociatedMeasureGroup() {
		return associatedMeasureGroup;
	}

	@Nullable
	public List<OlapEntityIdentifier> getNonEmptyBehavior() {
		return nonEmptyBehavior;
	}

	public int getVisible() {
		return visible;
	}

	public int getSolveOrder() {
		return solveOrder;
	}

	@Nullable
	public OlapScopeIsolation getScopeIsolation() {
		return scopeIsolation;
	}

	@Nullable
	public OlapAggregationType getAggregationType() {
		return aggregationType;
	}

	public boolean isEmptyIsZeroDefined() {
		return emptyIsZero != null;
	}

	public boolean isEmptyIsZero() {
		// An unset value reads as false here.
		return emptyIsZero != null && emptyIsZero;
	}

	public void setEmptyIsZero(@Nullable final Boolean emptyIsZero) {
		this.emptyIsZero = emptyIsZero;
	}

	public boolean isFormatStringDefined() {
		return cellProperties.get(OlapIntrinsicCellProperties.FORMAT_STRING) != null;
	}

	@Nullable
	public OlapCellPropertyValue getFormatString() {
		return cellProperties.get(OlapIntrinsicCellProperties.FORMAT_STRING);
	}

	public void setFormatString(final OlapCellPropertyValue value) {
		// The map entry is replaced but the list is only appended to, so after a second call the
		// list holds both values while lookups return the newer one.
		cellProperties.put(OlapIntrinsicCellProperties.FORMAT_STRING, value);
		cellPropertyValues.add(value);
	}

    @Nullable
    public Boolean isCached() {
        return isCached;
    }

    /**
	 * Caption that may depend on the locale. A definition starting with a backslash is a backslash-separated
	 * list of {@code locale:caption} entries; an entry without a locale sets the default caption.
	 * Any other definition is used as is for every locale. A doubled backslash stands for a literal backslash.
	*/
	public static class OlapLocalizedCaption {

		/**
		 * The optional prefix before the first colon is the locale and the rest is the caption, so
		 * "fr:a:b" gives locale "fr" and caption "a:b", and "Total" gives no locale.
		 */
		private static final Pattern pattern = Pattern.compile("(?:([^:]+):)?(.*)");
        final String debug;

		@Nullable private String defaultCaption;
		private Map<String, String> captions = new HashMap<>();

		public OlapLocalizedCaption(@Nullable final String definition) {
            debug = definition;

            if(definition == null) {
				return;
			}
			// For a non-null definition the default starts empty, so a locale list without a
			// default entry returns "" for locales it does not list.
			defaultCaption = "";
            // Mask escaped backslashes with a placeholder so they survive the split
            String replacedDef = definition.replace("\\\\", "FPY%v!aiE");
			// Only a definition that starts with a backslash is read as a locale list; for example
			// "\en:Sales\fr:Ventes" splits into "", "en:Sales" and "fr:Ventes", and the blank
			// first piece is skipped.
			if(replacedDef.startsWith("\\")) {
				final String[] split = replacedDef.split("\\\\");
				for(final String cap : split) {
					if(CdStringUtils.isNullOrBlank(cap)) {
						continue;
					}

					final Matcher match = pattern.matcher(cap);
					if(match.matches() && match.groupCount() >= 2) {
						final String locale = match.group(1);
						// The placeholder is turned back into a single backslash in each caption
						// after the split.
						final String localizedCaption = match.group(2).replace("FPY%v!aiE", "\\");
						if(CdStringUtils.isNullOrBlank(locale)) {
							defaultCaption = localizedCaption;
						} else {
							captions.put(locale, localizedCaption);
						}
					}
				}
			} else {
				// The untouched definition is stored, not the masked copy.
				defaultCaption = definition;
			}
		}

		public String get(final Locale locale) {
			if(captions.isEmpty()) {
				return defaultCaption;
			}
			// Tries the full locale string first, such as "en_US", then the bare language "en",
			// then the default; with the example above, en_US resolves to "Sales" through the
			// language step.
			String caption = captions.get(locale.toString());
			if(caption != null) {
				return caption;
			}
			caption = captions.get(locale.getLanguage());
			if(caption != null) {
				return caption;
			}
			return defaultCaption;
		}
	}
}
