/*
 * Builds a one-level "People" dimension from a four-line inline table, then binds static handles
 * to its members in the built cube. createDefinitions reads OlapCensusCube.ds and parses name, two
 * key columns and an e-mail column. It keys the level on both key columns, takes member names from
 * the Name column, and attaches E-Mail as a property. initStatics needs peopleDim from
 * createDefinitions and a cube that contains that dimension; it looks up the four members by name
 * and validates the dimension.
 */
package rallemex.iccube.mock.census;

import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryLineDataTable;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.OlapBuilderProperty;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderBaseDimension;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderHierarchyLevel;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.Arrays;
import java.util.List;

public abstract class OlapCensusPeople {

	/**
	 * The two key columns together form the composite key of peopleLevel, for example "Helena
	 * KEY0" with "Helena KEY1".
	 */
	public static final String PEOPLE_KEY0 = "Key0 People";
	public static final String PEOPLE_KEY1 = "Key1 People";

	// Definition --------------------------------------------------------------

	public static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> peopleDim;
	public static OlapBuilderHierarchyLevel peopleLevel;

	public static void createDefinitions() {
		// Each line holds name, key0, key1 and e-mail. Paul and Vincent leave the e-mail field
		// blank, and Paul's name includes "[x]", which the lookup in initStatics repeats exactly.
		String peopleData =
				"Paul [x], Paul KEY0    , Paul KEY1     ,    \n" +
				"Helena  , Helena KEY0  , Helena KEY1   , helena@mail.example \n" +
				"Clara   , Clara KEY0   , Clara KEY1    , clara@mail.example  \n" +
				"Vincent , Vincent KEY0 , Vincent KEY1  ,                   \n";

		final String PEOPLE_NAME = "Name";
		final String PEOPLE_EMAIL = "E-Mail";

		// Column order must match the field order of peopleData, which has no header line.
		List<IOlapBuilderDataColumnDef> columns = OlapBuilderDataColumn.createStringColumns(
				PEOPLE_NAME,
				PEOPLE_KEY0,
				PEOPLE_KEY1,
				PEOPLE_EMAIL
		);
		OlapBuilderInMemoryLineDataTable peopleTable =
				OlapBuilderInMemoryLineDataTable.__createWithColumns(OlapCensusCube.ds,
				                                                   "People Data",
				                                                   peopleData,
				                                                   ",",
				                                                   columns);

		// Level "L-People" with a two-column key list, the Name column for member names, and one
		// E-Mail property.
		peopleLevel = new OlapBuilderHierarchyLevel("L-People", null, null, false, false,
				Arrays.<IOlapBuilderDataColumnDef>asList(
						peopleTable.getSelectedColumn(PEOPLE_KEY0),
						peopleTable.getSelectedColumn(PEOPLE_KEY1)),
				peopleTable.getSelectedColumn(PEOPLE_NAME),
				Arrays.<IOlapBuilderPropertyDef>asList(
						OlapBuilderProperty.createProperty(PEOPLE_EMAIL, peopleTable.getSelectedColumn(PEOPLE_EMAIL))));

		// Single-level hierarchy with no all-level definition passed, unlike the Location
		// hierarchies.
		OlapBuilderMultiLevelHierarchy peopleHierarchy = new OlapBuilderMultiLevelHierarchy("H-People", true, peopleLevel);
		peopleDim = OlapBuilderBaseDimension.createMultiLevelDimension(peopleTable,
				"People", "Census.People",
				peopleHierarchy);
	}

	// Initialization ----------------------------------------------------------

	public static OlapDimension DIMENSION;

	// People hierarchy static members

	public static OlapHierarchy HPEOPLE;
	public static OlapLevel LPEOPLE;

	public static OlapMember DEFAULT;
	public static OlapMember MARC;
	public static OlapMember MARINA;
	public static OlapMember ANAIS;
	public static OlapMember WILLIAM;

	/**
	 * Requires createDefinitions to have run so peopleDim supplies the dimension name.
	 */
	public static void initStatics(OlapNameContext context, OlapCube cube) {
		DIMENSION = cube.lookupDimensionByName(context, peopleDim.getName());

		// People hierarchy
		HPEOPLE = DIMENSION.getBaseHierarchy();
		LPEOPLE = HPEOPLE.unfilteredLookupLevelByName(context, "L-People");
		// DEFAULT and MARC both hold the member named "Paul [x]". No setDefaultMember call is made
		// here, so DEFAULT is only a field value.
		DEFAULT = MARC = LPEOPLE.unfilteredLookupMemberByName(context, "Paul [x]");
		MARINA = LPEOPLE.unfilteredLookupMemberByName(context, "Helena");
		ANAIS = LPEOPLE.unfilteredLookupMemberByName(context, "Clara");
		WILLIAM = LPEOPLE.unfilteredLookupMemberByName(context, "Vincent");

		// Validates after all four members have been looked up.
		DIMENSION.validateConsistency(new OlapBuilderErrorManager());
	}
}
