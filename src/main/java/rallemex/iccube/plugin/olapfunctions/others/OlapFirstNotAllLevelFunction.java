/*
 * Evaluates an MDX navigation function that returns the first level of a hierarchy that is not an
 * All level and passes the request's member filter. The hierarchy comes from the single argument,
 * and its levels are scanned in list order. A null result means either no hierarchy or no
 * qualifying level.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.util.List;

public class OlapFirstNotAllLevelFunction extends OlapMdxNavigationFunction {
    public static final String NAME = "FirstNotAllLevel";
    /**
     * Built with a single count of 1; every position uses the base argument type.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
        public OlapFunctionArgumentType getType(int pos) {
            switch (pos) {
                default:
                    return super.getType(pos);
            }
        }
    };

    public OlapFirstNotAllLevelFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        final OlapHierarchy hierarchy = args.toHierarchyX(context, 0, true);
        if (hierarchy == null) {
            // Without a hierarchy, the function yields a null entity instead of an error.
            return asNull();
        }

        final List<? extends OlapLevel> levels = hierarchy.getLevels();
        // A null filter accepts every level.
        final OlapMemberFilter memberFilter = args.getMemberFilter(context);

        for (int i = 0; i < levels.size(); i++) {
            final OlapLevel level = levels.get(i);
            // Example: levels [All, Year, Month] with a filter rejecting Year return Month.
            if (!level.isAll() && (memberFilter == null || memberFilter.isAccepting(level))) {
                return level;
            }
        }

        // Reached when every level is All or rejected, including when the level list is empty.
        return asNull();
    }
}
