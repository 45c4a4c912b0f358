/*
 * Evaluates IsDefault, returning true when the single argument resolves to a member that is the
 * default member under the request's schema permission filter.
 */
package rallemex.iccube.plugin.olapfunctions.others;

import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgs;
import rallemex.iccube.olap.eval.function.OlapFunctionArgumentType;
import rallemex.iccube.olap.eval.function.OlapScalarEntityFunction;

public class OlapIsDefaultFunction extends OlapScalarEntityFunction {
    public static final String NAME = "IsDefault";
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

    public OlapIsDefaultFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        boolean res = false;
        // When no member is returned, the result stays false; the permission filter is passed to
        // isDefault, so the answer can differ between requests with different permissions.
        final OlapMember member = args.toMemberIfApplicable(context, 0);
        if (member != null) {
            res = member.isDefault(args.getSchemaPermissionsMemberFilter(context));
        }

        return asBoolean(res);
    }
}
