/*
 * Wraps a map from fact pages to lists of row numbers within each page, so that the map can travel
 * through expression evaluation as a scalar value. Callers that ask for an ITidyTable get a new
 * TidyTable built over the same map, with one column per named measure. The text form, which also
 * serves the XMLA and tidy-table string values, can only be produced when the map holds exactly
 * one page. Aggregating two of these entities merges their page maps into a new entity.
 */
package rallemex.iccube.olap.entity.scalar;

import rallemex.common.exception.programming.CdNotImplementedProgrammingException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.tidy.TidyTable;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.iccube.pub.olap.ITidyTable;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class OlapTableRowNumbersEntity extends OlapAbstractScalarEntity<OlapTableRowNumbersEntity> {
	public static final String FRIENDLY_NAME = "TableRowNumbers";
	public static int operatorIndex = OlapScalarOperators.createIndex(OlapTableRowNumbersEntity.class);
	
	/**
	 * Keys are fact pages and values are row numbers inside that page; the map is stored as passed
	 * in and shared with every TidyTable built from this entity.
	 */
	private final Map<N_FactPage, IntArrayList> tidyTablePages;
	
	public OlapTableRowNumbersEntity(Map<N_FactPage, IntArrayList> tidyTablePages) {
		this.tidyTablePages = tidyTablePages;
	}
	
	@Override
	public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
		// Reported as a wide string because the text form, such as "{3,7,9}", is what clients
		// receive.
		return CdXmlaSchemaType.DBTYPE_WSTR;
	}
	
	@Override
	public String asXmlaString() {
		return toString();
	}
	
	@Override
	public String asString() {
		return toString();
	}
	
	@Override
	public Object asValue() {
		// Returns the page map itself, not a copy.
		return tidyTablePages;
	}
	
	@Override
	public Class getUnderlyingJavaNativeValueType() {
		return OlapTableRowNumbersEntity.class;
	}
	
	@Override
	public int getOperatorIndex() {
		return operatorIndex;
	}
	
	@Override
	public String getFriendlyTypeName() {
		return FRIENDLY_NAME;
	}
	
	@Override
	public OlapScalarEntity asConstant() {
		return this;
	}
	
	@Override
	public boolean isFormattingNumeric() {
		return super.isFormattingNumeric();
	}
	
	@Override
	protected boolean doIsConvertibleToJavaType(Class target) {
		// ITidyTable is the only supported conversion target, and doAsJavaNativeValue handles
		// exactly that class.
		return ITidyTable.class.equals(target);
	}
	
	@Override
	@Nullable
	public Object doAsJavaNativeValue(Class<?> expectedClass) {
		if (ITidyTable.class.equals(expectedClass)) {
			// Each call builds a fresh TidyTable over the same shared map.
			return new TidyTable(tidyTablePages);
		}
		return null;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() == o.getClass())
			return false;
		
		return false;
	}
	
	@Override
	public int hashCode() {
		// The hash comes from the page map, so two entities over equal maps hash alike.
		return tidyTablePages.hashCode();
	}
	
	@Override
	public Object toTidyTableValue() {
		throw new CdNotImplementedProgrammingException();
	}
	
	@Override
	@Nullable
	public Object toTidyTableValueEx() {
		// Uses the brace text, so this also works only for a single page.
		return toString();
	}
	
	@Override
	public OlapScalarEntityTidyType toTidyTableValueType() {
		return OlapScalarEntityTidyType.CHARACTER;
	}
	
	@Override
	public String toString() {
		// With one page whose rows are 3, 7 and 9, the result is "{3,7,9}"; an empty row list
		// gives "{}"; zero pages or more than one page throw.
		if (tidyTablePages.size() == 1) {
			IntArrayList rowNumbers = tidyTablePages.values().stream().findFirst().get();
			StringBuilder b = new StringBuilder("{");
			for (int i = 0; i < rowNumbers.size(); i++) {
				// Puts a comma before every element except the first.
				b.append(i != 0 ? "," : "").append(rowNumbers.getInt(i));
			}
			b.append("}");
			
			return b.toString();
		}
		throw new CdShouldNotBeHereProgrammingException();
	}
	
	@Override
	@Nullable
	public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
		throw new CdShouldNotBeHereProgrammingException();
	}
	
	@Override
	@Nullable
	public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String format) {
		throw new CdShouldNotBeHereProgrammingException();
	}
	
	@Override
	public boolean hasSpecialFormatter() {
		return false;
	}
	
	@Override
	public String specialFormat(Locale locale, String formatString) {
		throw new CdNotImplementedProgrammingException();
	}
	
	@Override
	public OlapTableRowNumbersEntity aggregate(OlapMember[] members, OlapMember measure, OlapScalarEntity entity, OlapAggregationType aggregationType) {
		// An MDX null operand leaves this entity unchanged.
		if (entity.isMdxNull())
			return this;
		
		if (entity instanceof OlapTableRowNumbersEntity tidyTable) {
			// The other entity's entries are merged with this one's into an unmodifiable map;
			// Collectors.toUnmodifiableMap throws IllegalStateException if the same page appears
			// in both.
			Map<N_FactPage, IntArrayList> newMap = Stream.concat(tidyTable.tidyTablePages.entrySet().stream(), tidyTablePages.entrySet().stream()).collect(
				Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue));
			
			return new OlapTableRowNumbersEntity(newMap);
		}
		// Any operand that is neither null nor a row-numbers entity is rejected.
		throw new RuntimeException("internal error: inconsistent aggregation for NUMERIC entity [" + aggregationType + "]");
	}
}
