/*
 * Builds a small in-memory Census test cube and publishes it, its data source and some of its
 * members through static fields. Construction runs setupFactsSource first, through the super call,
 * which creates the data source, dimension definitions, fact table, measures and dimension links.
 * The constructor then adds the dimensions and calculated members and records itself in
 * censusCube. Once a schema holding the cube exists, initStaticFields must be called to resolve
 * INSTANCE and the member fields. Every new cube or call overwrites these statics.
 */
package rallemex.iccube.mock.census;

import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryDataSource;
import rallemex.iccube.builder.datasource.memory.OlapBuilderInMemoryLineDataTable;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.impl.OlapBuilderCube;
import rallemex.iccube.builder.model.impl.OlapBuilderDataColumn;
import rallemex.iccube.builder.model.impl.OlapBuilderDataViewLinks;
import rallemex.iccube.builder.model.impl.OlapBuilderHeaderCube;
import rallemex.iccube.builder.model.impl.OlapBuilderMeasure;
import rallemex.iccube.enums.OlapAggregationType;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.component.naming.OlapDefaultNamesContext;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.id.OlapEntityIdentifier;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.schema.OlapSchema;

import java.util.Arrays;
import java.util.List;

public class OlapCensusCube extends OlapBuilderHeaderCube {

    public static final String CENSUS_CUBE_NAME = "Census";

    /**
     * Set by the most recent constructor call; initStaticFields reads its name, so a cube must be
     * built first.
     */
    public static OlapBuilderCube censusCube;
    public static OlapCube INSTANCE;

    // calculated member
    public static OlapMember CALC_MEASURES_AGE;

    public static OlapMember STATS_OPPOSITE;

    // default ds
    public static OlapBuilderInMemoryDataSource ds;

    /**
     * The default facts have one row per person, with seven comma-separated fields matching the
     * column list in setupFactsSource: month date, barangay key, two people keys, Age, Size and
     * Max-Age. Hugo and Sabine carry Age and Max-Age, while Elise and Timothy carry only Size. If
     * blank cells add nothing, the totals are Age 2.3, Size 4.5 and Max-Age 1.2.
     */
    public OlapCensusCube() {
        this(
                "2000-01-01, Cagayan de Oro Brgy. 22 KEY, Hugo KEY0    , Hugo KEY1    , 1.1 ,     , 1.1 \n" +
                        "2000-01-01, Cagayan de Oro Brgy. 22 KEY, Sabine KEY0  , Sabine KEY1  , 1.2 ,     , 1.2 \n" +
                        "2000-01-01, Cagayan de Oro Brgy. 22 KEY, Elise KEY0   , Elise KEY1   ,     , 2.2 ,     \n" +
                        "2000-01-01, Cagayan de Oro Brgy. 22 KEY, Timothy KEY0 , Timothy KEY1 ,     , 2.3 ,     \n");
    }

    protected OlapCensusCube(String censusFactsData) {
        super(CENSUS_CUBE_NAME, "Testing cube", setupFactsSource(censusFactsData));

        // These dimension fields and ds were prepared by setupFactsSource, which already ran
        // inside the super call.
        addDimension(OlapCensusPeople.peopleDim);
        addDimension(OlapCensusLocation.locationDim);
        addDimension(OlapCensusTime.timeDimension);
        // Age (cube) is the negated Age measure with a BACK_COLOR property, so an Age of 2.3 shows
        // as -2.3.
        addCalcMember("[Measures].[Age (cube)]", " - [Measures].[Age]", "BACK_COLOR = '222'");

        // stats
        addDimension(OlapCensusStatistics.statsDim);
        // Opposite negates the value at the Stats default member for whichever measure is current.
        addCalcMember("[Stats].[Opposite]", " - ( [Stats].DefaultMember, [Measures].CurrentMember )");

        // link
        addDataSource(ds);
        censusCube = this;
    }

    private static OlapBuilderFacts setupFactsSource(String censusFactsData) {
        // ds is a static field replaced on every call and later read by the constructor's
        // addDataSource. The dimension definitions are created next, before any dimension field is
        // read in the links below or by the constructor's addDimension calls.
        ds = new OlapBuilderInMemoryDataSource("Census DS");

        // dims
        OlapCensusLocation.createDefinitions();
        OlapCensusPeople.createDefinitions();
        OlapCensusTime.createDefinitions();
        OlapCensusStatistics.createDefinitions();

        // setup
        String C_TIME_KEY = OlapLevelType.MONTH.getName();
        String C_BARANGAY_KEY = "Key Barangay";
        String C_PEOPLE_KEY0 = "Key0 People";
        String C_PEOPLE_KEY1 = "Key1 People";
        String C_MEASURE_AGE = "AGE";
        String C_MEASURE_SIZE = "SIZE";
        String C_MEASURE_MAX_AGE = "MAX-AGE";

        // The column order must follow the field order of each data line, because the table splits
        // each line on commas into these columns.
        List<IOlapBuilderDataColumnDef> columns = Arrays.asList(
                OlapBuilderDataColumn.createDateColumn(C_TIME_KEY),
                OlapBuilderDataColumn.createStringColumn(C_BARANGAY_KEY),
                OlapBuilderDataColumn.createStringColumn(C_PEOPLE_KEY0),
                OlapBuilderDataColumn.createStringColumn(C_PEOPLE_KEY1),
                OlapBuilderDataColumn.createDoubleColumn(C_MEASURE_AGE),
                OlapBuilderDataColumn.createDoubleColumn(C_MEASURE_SIZE),
                OlapBuilderDataColumn.createDoubleColumn(C_MEASURE_MAX_AGE)
        );

        // The fact table reads the given text into these columns. Its two people key columns are
        // linked to the people dimension, the barangay key to location, and the date to time.
        OlapBuilderInMemoryLineDataTable censusFactsDataTable = OlapBuilderInMemoryLineDataTable.__createWithColumns(ds, "Census Facts Data", censusFactsData, ",", columns);
        OlapBuilderMeasure age = new OlapBuilderMeasure("Age", OlapAggregationType.SUM, censusFactsDataTable.getSelectedColumn(C_MEASURE_AGE), "BACK_COLOR = 255");
        OlapBuilderMeasure size = new OlapBuilderMeasure("Size", OlapAggregationType.SUM, censusFactsDataTable.getSelectedColumn(C_MEASURE_SIZE));
        // Max-Age aggregates with MAX rather than SUM, so it keeps the largest value.
        OlapBuilderMeasure minAge = new OlapBuilderMeasure("Max-Age", OlapAggregationType.MAX, censusFactsDataTable.getSelectedColumn(C_MEASURE_MAX_AGE));

        /* Census Facts */
        OlapBuilderFacts<OlapBuilderInMemoryLineDataTable> censusFactsSource = new OlapBuilderFacts<>(censusFactsDataTable, age, size, minAge);

        // people dim
        censusFactsSource.addLink(OlapCensusPeople.peopleDim, OlapBuilderDataViewLinks.createSymmetricalLink(
                censusFactsDataTable.getSelectedColumn(C_PEOPLE_KEY0),
                censusFactsDataTable.getSelectedColumn(C_PEOPLE_KEY1)
        ));
        // location
        censusFactsSource.addLink(OlapCensusLocation.locationDim, OlapBuilderDataViewLinks.createSymmetricalLink(
                censusFactsDataTable.getSelectedColumn(C_BARANGAY_KEY)
        ));
        // time
        censusFactsSource.addLink(OlapCensusTime.timeDimension, OlapBuilderDataViewLinks.createSymmetricalLink(
                censusFactsDataTable.getSelectedColumn(C_TIME_KEY)
        ));
        return censusFactsSource;
    }

    /**
     * Must run after a schema has been built from this cube. It resolves the cube by name, then
     * fills the member statics, failing at once if Age (cube) was not created.
     */
    public static void initStaticFields(OlapSchema schema) {
        OlapNameContext nameContext = OlapDefaultNamesContext.SINGLETON;

        // cube
        INSTANCE = schema.lookupCubeByName(nameContext, censusCube.getName());
        // calc members
        OlapCalculatedMemberManager cmembers = INSTANCE.getCalcMemberManager();
        CALC_MEASURES_AGE = cmembers.lookupCalculatedMember(nameContext, new OlapEntityIdentifier("Measures", "Age (cube)"));

        if (CALC_MEASURES_AGE == null) {
            throw new RuntimeException("Missing MEASURES_AGE!");
        }

        // statics ...
        OlapCensusMeasures.initStatics(nameContext, INSTANCE);
        OlapCensusTime.initStatics(nameContext, INSTANCE);
        OlapCensusLocation.initStatics(nameContext, INSTANCE);
        OlapCensusPeople.initStatics(nameContext, INSTANCE);

        // The Stats statics are set only after Opposite is looked up; unlike Age (cube), Opposite
        // is not checked for null here.
        OlapCalculatedMemberManager schemaCalcMemberManager = INSTANCE.getCalcMemberManager();
        STATS_OPPOSITE = schemaCalcMemberManager.lookupCalculatedMember(nameContext, new OlapEntityIdentifier("Stats", "Opposite"));
        OlapCensusStatistics.initStatics(nameContext, INSTANCE);
    }
}
