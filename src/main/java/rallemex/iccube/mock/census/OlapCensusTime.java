/*
 * Builds and then binds a fixed Time dimension for a census test cube spanning the year 2000, with
 * year, quarter and month levels. createDefinitions must run first: it stores the builder
 * definition in the static timeDimension, which initStatics later reads to find the built
 * dimension in a cube by name. initStatics then sets the hierarchy's default member and fills the
 * shared static member fields by walking down from the first year member by child position. It
 * ends with a consistency check of the dimension. Because all results live in static fields, each
 * call to initStatics overwrites whatever an earlier cube had set.
 */
package rallemex.iccube.mock.census;

import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderBaseDimension;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderBaseHierarchy;
import rallemex.iccube.builder.model.impl.hierarchy.OlapBuilderTimeWizardHierarchy;
import rallemex.iccube.enums.OlapLevelType;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.special.time.OlapTimeDimension;

import org.joda.time.LocalDateTime;

public
abstract class OlapCensusTime
{
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************

    //**********************************************************************************************
    // FIELDS
    //**********************************************************************************************

    public static OlapBuilderTimeWizardDimension timeDimension;

    /**
     * Built dimension, found in the cube through the builder definition's name; set only by
     * initStatics.
     */
    public static OlapTimeDimension DIMENSION;

    public static OlapMember DEFAULT;
    public static OlapMember ALL;

    /**
     * Y2000 and its quarter and month fields are reached purely by child index, so each name holds
     * only if children come in calendar order; only January through September have fields.
     */
    public static OlapMember Y2000;
    public static OlapMember Y2000_Q1;
    public static OlapMember Y2000_Q2;
    public static OlapMember Y2000_Q3;
    public static OlapMember Y2000_Q4;
    public static OlapMember Y2000_JAN;
    public static OlapMember Y2000_FEB;
    public static OlapMember Y2000_MAR;
    public static OlapMember Y2000_APR;
    public static OlapMember Y2000_MAY;
    public static OlapMember Y2000_JUN;
    public static OlapMember Y2000_JUL;
    public static OlapMember Y2000_AUG;
    public static OlapMember Y2000_SEP;

    //**********************************************************************************************
    // CONSTRUCTORS
    //**********************************************************************************************

    //**********************************************************************************************
    // ENTRY POINTS
    //**********************************************************************************************

    public static
    void createDefinitions()
    {
        // Hierarchy with an all level using the default all level and member names, followed by
        // the year, quarter and month levels in this order.
        OlapBuilderTimeWizardHierarchy timeWizHierarchy =
            new OlapBuilderTimeWizardHierarchy("Time",
                                               OlapBuilderAllLevelParsedDefinition.create(OlapBuilderBaseHierarchy.DEFAULT_ALL_LEVEL_NAME,
                                                                                          OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME),
                                               true,
                                               OlapLevelType.YEAR,
                                               OlapLevelType.QUARTER,
                                               OlapLevelType.MONTH);

        timeDimension =
            OlapBuilderBaseDimension.createTimeWizardDimension("Time",
                                                               "Census.Time",
                                                               true,
                                                               timeWizHierarchy);

        // The range runs from midnight on 1 January 2000 to midnight on 1 January 2001, which
        // makes 2000 the first year member.
        timeDimension
            .setFromTo(new LocalDateTime(2000, 1, 1, 0, 0),
                       new LocalDateTime(2001, 1, 1, 0, 0));
    }

    public static
    void initStatics(OlapNameContext nameContext, OlapCube cube)
    {
        // Needs createDefinitions to have run, otherwise timeDimension is still null and this line
        // throws a NullPointerException; the cast holds only if the cube built that definition as
        // a time dimension.
        DIMENSION = (OlapTimeDimension)cube.lookupDimensionByName(nameContext, timeDimension.getName());

        OlapHierarchy baseHierarchy = DIMENSION.getBaseHierarchy();

        // Levels are found by these literal names in the base hierarchy, not by the OlapLevelType
        // values used to define them.
        OlapLevel yearLevel = baseHierarchy
            .unfilteredLookupLevelByName(nameContext, "YEAR");

        OlapLevel monthLevel = baseHierarchy
            .unfilteredLookupLevelByName(nameContext, "MONTH");

        // Default is the first month-level descendant of the first root member, the earliest month
        // when members are in date order, and it is installed on the hierarchy right away.
        DEFAULT = baseHierarchy
            .getFirstRootMember(null)
            .getFirstDescendant(null, monthLevel);
        baseHierarchy.setDefaultMember(DEFAULT);
        ALL = baseHierarchy.getAllMember();

        // Same walk as for DEFAULT but stopping at the year level, giving the first year, which
        // the 2000 start date makes 2000.
        Y2000 = baseHierarchy
            .getFirstRootMember(null)
            .getFirstDescendant(null, yearLevel);

        // Index 0 is taken as Q1, so quarter order in the child list must match calendar order.
        Y2000_Q1 = Y2000.getChild(0);
        Y2000_Q2 = Y2000.getChild(1);
        Y2000_Q3 = Y2000.getChild(2);
        Y2000_Q4 = Y2000.getChild(3);

        // Each quarter holds three months at indexes 0 to 2; for example Q2's child 1 is taken as
        // May.
        Y2000_JAN = Y2000_Q1.getChild(0);
        Y2000_FEB = Y2000_Q1.getChild(1);
        Y2000_MAR = Y2000_Q1.getChild(2);

        Y2000_APR = Y2000_Q2.getChild(0);
        Y2000_MAY = Y2000_Q2.getChild(1);
        Y2000_JUN = Y2000_Q2.getChild(2);

        Y2000_JUL = Y2000_Q3.getChild(0);
        Y2000_AUG = Y2000_Q3.getChild(1);
        Y2000_SEP = Y2000_Q3.getChild(2);

        //test validate consistency
        DIMENSION.validateConsistency(new OlapBuilderErrorManager());
    }

    //**********************************************************************************************
    // AUXs
    //**********************************************************************************************
}
