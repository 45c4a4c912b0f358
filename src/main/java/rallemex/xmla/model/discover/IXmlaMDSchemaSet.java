package rallemex.xmla.model.discover;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.types.XmlaSetEvaluationContext;
import rallemex.xmla.model.types.XmlaSetScope;

/**
 * Discover type for the MDSCHEMA_SETS rowset. Rows are sorted by catalog, schema and cube name,
 * and the getters below add SET_NAME through SET_EVALUATION_CONTEXT after the base schema columns.
 * SCOPE and SET_EVALUATION_CONTEXT are typed as DBTYPE_I4, and only SET_NAME and SCOPE are
 * restrictable.
 */
@XmlaAnDiscoverType(name = "MDSCHEMA_SETS", guid = "A07CCD0B-8148-11D0-87BB-00C04FC33942", sortedBy = { "CATALOG_NAME", "SCHEMA_NAME", "CUBE_NAME" })
public interface IXmlaMDSchemaSet extends IXmlaMDBaseSchema {
	/**
	 * The name of the set.
	 */
	@XmlaAnDef(name = "SET_NAME", pos = 0, restriction = XmlaAnRestriction.RESTRICTABLE)
	public String getSetName();

	/**
	 * 1 - Session <br>
	 * 2 - Global
	 */
	@XmlaAnDef(name = "SCOPE", pos = 1, type = CdXmlaSchemaType.DBTYPE_I4, restriction = XmlaAnRestriction.RESTRICTABLE)
	public XmlaSetScope getScope();

	/**
	 * Return category : OPTIONAL
	 */
	@XmlaAnDef(name = "DESCRIPTION", pos = 2)
	public String getDescription();

	/**
	 * Return category: REQUIRED
	 */
	@XmlaAnDef(name = "EXPRESSION", pos = 3)
	public String getExpression();

	/**
	 * Return category: REQUIRED
	 */
	@XmlaAnDef(name = "DIMENSIONS", pos = 4)
	public String getDimensions();

	/**
	 * Return category: OPTIONAL
	 */
	@XmlaAnDef(name = "SET_CAPTION", pos = 5)
	public String getSetCaption();

	/**
	 * Return category: OPTIONAL
	 */
	@XmlaAnDef(name = "SET_DISPLAY_FOLDER", pos = 6)
	public String getSetDisplayFolder();

	/**
	 * Return category: OPTIONAL<br>
	 * Bitmap that specifies the context of set evaluation.<br>
	 * Can be one or more of the following values:<br>
	 * 
	 * 0x01 - SmallDimensionEvaluationContext<br>
	 * 0x02 - LargeDimensionEvaluationContext<br>
	 * 0x04 - ShortLifetimeEvaluationContext<br>
	 * 0x08 - ReferencingMeasureEvaluationContext<br>
	 * 0x10 - NonReferencingMeasureEvaluationContext<br>
	 * 0x20 - IndependentOfCalculationsEvaluationContext<br>
	 * 0x80 - IndependentOfTupleEvaluationContext
	 */
	@XmlaAnDef(name = "SET_EVALUATION_CONTEXT", pos = 7, type = CdXmlaSchemaType.DBTYPE_I4)
	public XmlaSetEvaluationContext getSetEvaluationContext();
}
