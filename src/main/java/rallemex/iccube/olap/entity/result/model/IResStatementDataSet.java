/*
 * Top-level view of a statement result: its axes, cells, name context, locale, permissions filter,
 * calculated members, query info and flags.
 */
package rallemex.iccube.olap.entity.result.model;

import rallemex.iccube.mdx.gvi.GviMdxQueryMetaInformation;
import rallemex.iccube.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.eval.cache.result.store.OlapResultStoreInformation;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface IResStatementDataSet {
	String getKind();

	boolean isReportingMF();

	boolean isInR();

	/**
	 * Implementations that do not override this report -1.
	 */
	default long getExecutionTimeMS() {
		return -1;
	}

	@Nullable
	OlapMemberFilter getSchemaPermissionsDimensionFilter();

	OlapCalculatedMemberManager getCalcMemberManager();

	OlapNameContext getNameContext();

	Locale getLocale();

	boolean isDrilldownDisabled();

	MdxSelectQueryInfo getQueryInfo();

	GviMdxQueryMetaInformation createGviQueryMetaInformation(@Nullable OlapResultStoreInformation rsInfo);

	IResAxis[] getAxes();

	IResCellData getCells();

	boolean isWithSlicer();

	/**
	 * Appends, in member order, the unique name of each member's hierarchy from the given tuple;
	 * it does nothing for a null tuple and does not skip names already in the list.
	 */
	static void extractHierarchies(OlapNameContext nameContext, List<String> hierarchies, @Nullable IResTuple anyAxisTuple) {
		if (anyAxisTuple == null) {
			return;
		}
		for (int ii = 0; ii < anyAxisTuple.getMemberCount(); ii++) {
			IResMember member = anyAxisTuple.getMember(ii);
			IResHierarchy hierarchy = member.getHierarchy();
			hierarchies.add(hierarchy.getUniqueName(nameContext));
		}
	}

	@Nullable
	String getColor(IMember member);
}
