/*
 * Builds the census "Location" dimension from an inline comma-separated table, then binds public
 * static handles to the members of the cube built from it. createDefinitions reads the data source
 * from OlapCensusCube.ds and parses twelve string columns into one table. It builds region, city
 * and barangay levels for an "Admin" hierarchy, and island and city levels for a "Physical H."
 * hierarchy. The same city level object serves both hierarchies, and the dimension definition is
 * kept in locationDim. initStatics runs only after a cube holding that dimension exists: it fills
 * the static fields, sets both hierarchies' default members, and validates the dimension.
 */
package rallemex.iccube.mock.census;

import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryLineDataTable;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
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

import java.util.List;

public abstract class OlapCensusLocation {

	/**
	 * Name of the barangay key column, used both in the column list and as the key column of
	 * brgyLevel.
	 */
	public static final String C_BRGY_KEY = "Key Barangay";

	// Definition --------------------------------------------------------------

	public static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> locationDim;

	/**
	 * Barangay level definition, kept in a static field once createDefinitions runs, while the
	 * region, city and island levels stay local to that method.
	 */
	public static OlapBuilderHierarchyLevel brgyLevel;

	public static void createDefinitions() {
		// Each line holds twelve comma-separated fields in the order of the column list below.
		// Blank fields leave that level or property empty: the Region IX and Region XI lines carry
		// no city or barangay, the Opol line has a barangay under Region X with no city, and the
		// last line carries only an island. The lookups in initStatics use the names without the
		// padding spaces.
		String adminData = 
				"Region IX , Region IX KEY ,                ,                    ,                    ,       ,                         ,                             ,          ,       ,          ,              \n" +
				"Region X  , Region X KEY  , Cagayan de Oro , Cagayan de Oro KEY , Ramon Villafuerte  , Type 1, Cagayan de Oro Brgy. 22 , Cagayan de Oro Brgy. 22 KEY , Lito Cruz, Type 2, Mindanao , Mindanao KEY \n" +
				"Region X  , Region X KEY  , Cagayan de Oro , Cagayan de Oro KEY , Ramon Villafuerte  , Type 1, Cagayan de Oro Brgy. 23 , Cagayan de Oro Brgy. 23 KEY ,          ,       , Mindanao , Mindanao KEY \n" +
				"Region X  , Region X KEY  , Cagayan de Oro , Cagayan de Oro KEY , Ramon Villafuerte  , Type 1, Cagayan de Oro Brgy. 24 , Cagayan de Oro Brgy. 24 KEY ,          ,       , Mindanao , Mindanao KEY \n" +
				"Region X  , Region X KEY  , Butuan         , Butuan KEY         ,                    ,       , Butuan Brgy. 01         , Butuan Brgy. 01 KEY         ,          ,       , Mindanao , Mindanao KEY \n" +
				"Region X  , Region X KEY  , Butuan         , Butuan KEY         ,                    ,       , Butuan Brgy. 02         , Butuan Brgy. 02 KEY         ,          ,       , Mindanao , Mindanao KEY \n" +
				"Region X  , Region X KEY  ,                ,                    ,                    ,       , Opol Brgy. 00           , Opol Brgy. 00 KEY           ,          ,       , Mindanao , Mindanao KEY \n" +
				"Region XI , Region XI KEY ,                ,                    ,                    ,       ,                         ,                             ,          ,       ,          ,              \n" +
				"          ,               ,                ,                    ,                    ,       ,                         ,                             ,          ,       , Camiguin , Camiguin KEY \n";

		final String C_REGION = "Region";
		final String C_REGION_KEY = "Key Region";

		final String C_CITY = "City";
		final String C_CITY_KEY = "Key City";
		final String C_CITY_MAYOR = "Mayor";
		final String C_CITY_GOV_TYPE = "City Gov. Type";

		final String C_BRGY = "Barangay";
		final String C_BRGY_CAPTAIN = "Captain";
		final String C_BRGY_GOV_TYPE = "Brgy. Gov. Type";

        final String C_ISLAND = "Island";
        final String C_ISLAND_KEY = "Key Island";

		// These names must follow the field order of adminData, since the data has no header line
		// to map fields to columns.
		List<IOlapBuilderDataColumnDef> columns = OlapBuilderDataColumn.createStringColumns(
				C_REGION,
				C_REGION_KEY,
				C_CITY,
				C_CITY_KEY,
				C_CITY_MAYOR,
				C_CITY_GOV_TYPE,
				C_BRGY,
				C_BRGY_KEY,
				C_BRGY_CAPTAIN,
				C_BRGY_GOV_TYPE,
                C_ISLAND,
                C_ISLAND_KEY
		);
		// Splits adminData on "," into the columns above; every level below reads its name, key
		// and property columns from this one table.
		OlapBuilderInMemoryLineDataTable adminTable =
				OlapBuilderInMemoryLineDataTable.__createWithColumns(OlapCensusCube.ds,
																   "Admin Data",
																   adminData,
				                                                   ",",
				                                                   columns);

		// Region members take their names from the Region column and their keys from Key Region,
		// for example "Region X" keyed by "Region X KEY".
		OlapBuilderHierarchyLevel regionLevel = new OlapBuilderHierarchyLevel(
				C_REGION,
				null,
				adminTable.getSelectedColumn(C_REGION),
				adminTable.getSelectedColumn(C_REGION_KEY));

		// City level with Mayor and Gov. Type properties. The Cagayan de Oro lines fill them with
		// "Ramon Villafuerte" and "Type 1", while the Butuan lines leave both blank.
		OlapBuilderHierarchyLevel cityLevel = new OlapBuilderHierarchyLevel(
				C_CITY,
				null,
				adminTable.getSelectedColumn(C_CITY),
				adminTable.getSelectedColumn(C_CITY_KEY),
				OlapBuilderProperty.createProperty(C_CITY_MAYOR, adminTable.getSelectedColumn(C_CITY_MAYOR)),
				OlapBuilderProperty.createProperty("Gov. Type", adminTable.getSelectedColumn(C_CITY_GOV_TYPE)));

		// Barangay level whose Gov. Type property has the same name as the city's but reads the
		// barangay column; only the Brgy. 22 line fills Captain and Gov. Type.
		brgyLevel = new OlapBuilderHierarchyLevel(
				C_BRGY,
				null,
				adminTable.getSelectedColumn(C_BRGY),
				adminTable.getSelectedColumn(C_BRGY_KEY),
				OlapBuilderProperty.createProperty(C_BRGY_CAPTAIN, adminTable.getSelectedColumn(C_BRGY_CAPTAIN)),
				OlapBuilderProperty.createProperty("Gov. Type", adminTable.getSelectedColumn(C_BRGY_GOV_TYPE)));

		// Levels run region, city, barangay under an all member named "Philippines". initStatics
		// fetches them by position in this order, so reordering them changes what REGION, CITY and
		// BARANGAY hold.
		OlapBuilderMultiLevelHierarchy adminHierarchy =
				new OlapBuilderMultiLevelHierarchy("Admin", true,
				                                 OlapBuilderAllLevelParsedDefinition.create(null, "Philippines"),
				                                 regionLevel, cityLevel, brgyLevel);

        // Island members come from the last two columns, giving Mindanao and Camiguin.
        OlapBuilderHierarchyLevel islandLevel = new OlapBuilderHierarchyLevel(
                C_ISLAND,
                null,
                adminTable.getSelectedColumn(C_ISLAND),
                adminTable.getSelectedColumn(C_ISLAND_KEY));

        // Reuses cityLevel under islands, so cities here have the same keys and properties as in
        // Admin; this hierarchy is found by its name "Physical H." in initStatics.
        OlapBuilderMultiLevelHierarchy physHierarchy =
				new OlapBuilderMultiLevelHierarchy("Physical H.", false,
						                         OlapBuilderAllLevelParsedDefinition.create(null, "Philippines"),
						                         islandLevel, cityLevel);

        // Builds the dimension on adminTable with both hierarchies; initStatics finds it by the
        // name this definition reports.
        locationDim = OlapBuilderBaseDimension.createMultiLevelDimension(adminTable,
		        "Location",
		        "Census.Location",
		        adminHierarchy,
                physHierarchy
        );
	}

	// Initialization ----------------------------------------------------------

	public static OlapDimension DIMENSION;

	// Admin hierarchy static members

	public static OlapHierarchy ADMIN;

	public static OlapLevel ALL_LEVEL;
	public static OlapMember ALL;
	/**
	 * Same member as ALL; initStatics installs it as the Admin default.
	 */
	public static OlapMember DEFAULT;

	public static OlapLevel REGION;
	public static OlapMember REGION_IX;
	public static OlapMember REGION_X;
	public static OlapMember REGION_XI;

	public static OlapLevel CITY;
	public static OlapMember CAGAYAN_DE_ORO;
	public static OlapMember BUTUAN;

	public static OlapLevel BARANGAY;
	public static OlapMember CAGAYAN_DE_ORO_BRGY_22;
	public static OlapMember CAGAYAN_DE_ORO_BRGY_23;
	public static OlapMember CAGAYAN_DE_ORO_BRGY_24;
	public static OlapMember BUTUAN_BRGY_01;
	public static OlapMember BUTUAN_BRGY_02;
	public static OlapMember OPOL_BRGY_00;

    // Phys hierarchy static members

    public static OlapHierarchy PHYS;
    public static OlapMember PHYS_ALL;

    public static OlapLevel PHYS_ISLAND;
    public static OlapMember PHYS_CAMIGUIN;
    public static OlapMember PHYS_MINDANAO;

    public static OlapLevel PHYS_CITY;
    public static OlapMember PHYS_CAGAYAN_DE_ORO;
    public static OlapMember PHYS_BUTUAN;

	/**
	 * Requires createDefinitions to have run, since locationDim supplies the dimension name. Each
	 * lookup depends on the one before: dimension, then hierarchy, then level, then members.
	 */
	public static void initStatics(OlapNameContext context, OlapCube cube) {
		DIMENSION = cube.lookupDimensionByName(context, locationDim.getName());

		// Admin hierarchy
		ADMIN = DIMENSION.getBaseHierarchy();
		ALL_LEVEL = ADMIN.getAllLevel();
		ALL = ADMIN.getAllMember();
		DEFAULT = ALL;
		ADMIN.setDefaultMember(DEFAULT);
		// Levels are taken by position 1 to 3, matching the region, city, barangay order given to
		// the Admin hierarchy.
		REGION = ADMIN.getLevels().get(1);
		REGION_IX = REGION.unfilteredLookupMemberByName(context, "Region IX");
		REGION_X = REGION.unfilteredLookupMemberByName(context, "Region X");
		REGION_XI = REGION.unfilteredLookupMemberByName(context, "Region XI");
		CITY = ADMIN.getLevels().get(2);
		// Only two cities exist in the data; the Opol barangay has no city parent.
		CAGAYAN_DE_ORO = CITY.unfilteredLookupMemberByName(context, "Cagayan de Oro");
		BUTUAN = CITY.unfilteredLookupMemberByName(context, "Butuan");
		BARANGAY = ADMIN.getLevels().get(3);
		CAGAYAN_DE_ORO_BRGY_22 = BARANGAY.unfilteredLookupMemberByName(context, "Cagayan de Oro Brgy. 22");
		CAGAYAN_DE_ORO_BRGY_23 = BARANGAY.unfilteredLookupMemberByName(context, "Cagayan de Oro Brgy. 23");
		CAGAYAN_DE_ORO_BRGY_24 = BARANGAY.unfilteredLookupMemberByName(context, "Cagayan de Oro Brgy. 24");
		BUTUAN_BRGY_01 = BARANGAY.unfilteredLookupMemberByName(context, "Butuan Brgy. 01");
		BUTUAN_BRGY_02 = BARANGAY.unfilteredLookupMemberByName(context, "Butuan Brgy. 02");
		OPOL_BRGY_00 = BARANGAY.unfilteredLookupMemberByName(context, "Opol Brgy. 00");

        // Phys hierarchy
        PHYS = DIMENSION.lookupHierarchyByName(context, "Physical H.");
        PHYS_ALL = PHYS.getAllMember();
        PHYS.setDefaultMember(PHYS_ALL);
        PHYS_ISLAND = PHYS.unfilteredLookupLevelByName(context, "Island");
        PHYS_CAMIGUIN = PHYS_ISLAND.unfilteredLookupMemberByName(context, "Camiguin");
        PHYS_MINDANAO = PHYS_ISLAND.unfilteredLookupMemberByName(context, "Mindanao");
        // City members are looked up again within PHYS, so PHYS_BUTUAN and BUTUAN come from
        // different hierarchies.
        PHYS_CITY = PHYS.unfilteredLookupLevelByName(context, "City");
        PHYS_CAGAYAN_DE_ORO = PHYS_CITY.unfilteredLookupMemberByName(context, "Cagayan de Oro");
        PHYS_BUTUAN = PHYS_CITY.unfilteredLookupMemberByName(context, "Butuan");

		// Validation runs last, after both default members are set, with a new error manager on
		// each call.
		DIMENSION.validateConsistency(new OlapBuilderErrorManager());
	}
}
