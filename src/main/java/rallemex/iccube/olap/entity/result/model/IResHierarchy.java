/*
 * Naming and caption for a result hierarchy, plus its default member under an optional member
 * filter.
 */
package rallemex.iccube.olap.entity.result.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface IResHierarchy {
	String getUniqueName(OlapNameContext nameContext);

	String getName(OlapNameContext nameContext);

	String getCaption(Locale locale, OlapNameContext nameContext);

	/**
	 * May return null; the filter argument may also be null.
	 */
	@Nullable
	IResMember getDefaultMember(@Nullable OlapMemberFilter memberFilter);
}
