/*
 * Exposes the inherited current-member evaluation under the function name Current, with no other
 * change.
 */
package rallemex.iccube.olap.eval.function.mdx.tuple;

import rallemex.iccube.olap.eval.function.mdx.member.OlapCurrentMemberFunction;

public class OlapCurrentFunction extends OlapCurrentMemberFunction {
	public static final String NAME = "Current";

	public OlapCurrentFunction() {
		super( NAME );
	}
}
