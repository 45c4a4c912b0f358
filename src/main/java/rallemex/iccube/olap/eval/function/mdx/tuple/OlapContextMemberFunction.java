/*
 * Reuses the current-member evaluation under the name ContextMember, but looks up each hierarchy's
 * member through getNullableContextMember on the function arguments instead of the inherited
 * lookup.
 */
package rallemex.iccube.olap.eval.function.mdx.tuple;

import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;
import rallemex.iccube.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFContext;
import rallemex.iccube.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.iccube.olap.eval.function.mdx.member.OlapCurrentMemberFunction;

public class OlapContextMemberFunction extends OlapCurrentMemberFunction {
	public static final String NAME = "ContextMember";

	public OlapContextMemberFunction() {
		super( NAME );
	}

	/**
	 * Only the member source changes; the result of getNullableContextMember is returned as is,
	 * with the hierarchy and index passed in that order.
	 */
	@Override
	protected OlapNonScalarEntity getNullableCurrentMember( final GFContext context, final GFFunctionArgs args, final int idx, final OlapHierarchy hierarchy ) {
		return args.getNullableContextMember( context, hierarchy, idx );
	}
}
