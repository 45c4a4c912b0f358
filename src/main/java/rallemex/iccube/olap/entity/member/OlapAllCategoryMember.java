/*
 * All member for a category hierarchy, keyed by a STRING key built from its name. It is created
 * without a parent and always exists. It keeps no base bitmap and reports the one bitmap instead.
 */
package rallemex.iccube.olap.entity.member;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;

public class OlapAllCategoryMember extends OlapMemberWithChildren {

	/* MEMBERS */

	private static long SHALLOW_SIZE_OF = -1;

	/* CONSTRUCTORS */

	public OlapAllCategoryMember(OlapLevel level, String name) {
		// The key is derived from the name, so the member's key follows whatever name it is given.
		super(null, level, null, name, new OlapSingleValueRegularMemberKey(OlapBuilderInputType.STRING, name), null);
	}

	/* METHODS */

	@Override
	protected long shallowSizeOf() {
		// Lazily computed once and shared by all instances; -1 means not yet computed.
		return (SHALLOW_SIZE_OF != -1) ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
	}

	@Override
	public boolean isAll() {
		return true;
	}

	@Override
	protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
		return false;
	}

	@Override
	public OlapBitmap getBaseMemberBitmap() {
		return OlapBitmap.getOne();
	}

	@Override
	protected void setBaseMemberBitmap(OlapMember child) {
		// no bitmap kept: the member always exists
	}

	@Override
	protected void setFactIndexingMember(OlapBuilderContext context, OlapMember member) {
	}

	@Override
	public boolean existAllways() {
		return true;
	}
}
