/*
 * Defines a "Stats" dimension that has no fact table, then binds its handles once the cube is
 * built. createDefinitions must run first, because initStatics looks the dimension up by the
 * definition's name. It then stores whatever the base hierarchy reports as its non-null default
 * member and validates the dimension.
 */
package rallemex.iccube.mock.census;

import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderBaseDimension;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.member.OlapMember;

public abstract class OlapCensusStatistics {

	// Definition --------------------------------------------------------------

	public static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> statsDim;

	public static void createDefinitions() {
		// No source table or levels are given; all three name arguments are "Stats".
		statsDim = OlapBuilderBaseDimension.createNoFactDimension("Stats", "Stats", "Stats");
	}

	// Initialization ----------------------------------------------------------

	public static OlapMember DEFAULT;
	public static OlapDimension DIMENSION;

	public static void initStatics(OlapNameContext context, OlapCube cube) {
		DIMENSION = cube.lookupDimensionByName(context, statsDim.getName());
		// No default member is set in this class; DEFAULT just records the one the hierarchy
		// returns when passed null.
		DEFAULT = DIMENSION.getBaseHierarchy().getNonNullDefaultMember(null);

		DIMENSION.validateConsistency(new OlapBuilderErrorManager());
	}
}
