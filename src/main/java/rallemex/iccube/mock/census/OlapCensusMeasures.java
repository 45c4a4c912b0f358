/*
 * Binds the census cube's measures to static fields once the cube is built. Age, Size and Max-Age
 * are looked up by name, Age becomes the measure hierarchy's default member, and the measures
 * dimension is then checked for consistency.
 */
package rallemex.iccube.mock.census;

import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.cube.OlapCube;
import rallemex.iccube.olap.entity.dimension.OlapMeasuresDimension;
import rallemex.iccube.olap.entity.member.OlapMember;

public abstract class OlapCensusMeasures {

	public static OlapMeasuresDimension DIMENSION;

	public static OlapMember DEFAULT;
	public static OlapMember AGE;
	public static OlapMember SIZE;
	public static OlapMember MAX_AGE;

	public static void initStatics(OlapNameContext context, OlapCube cube) {
		DIMENSION = cube.getMeasuresDimension();

		AGE = DIMENSION.unfilteredLookupMeasureByName(context, "Age");
		DEFAULT = AGE;
		SIZE = DIMENSION.unfilteredLookupMeasureByName(context, "Size");
		MAX_AGE = DIMENSION.unfilteredLookupMeasureByName(context, "Max-Age");

		// The default is set before validation so the check sees it.
		DIMENSION.getMeasureHierarchy().setDefaultMember(DEFAULT);
		DIMENSION.validateConsistency(new OlapBuilderErrorManager());
	}
}
