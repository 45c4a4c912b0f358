/*
 * A result member that is also a tuple, giving its hierarchy, level, parent, key, naming,
 * drilldown child count, cell property values and member property values.
 */
package rallemex.iccube.olap.entity.result.model;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.iccube.olap.entity.properties.cell.OlapCellProperty;
import rallemex.iccube.olap.entity.properties.cell.OlapCellPropertyValue;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.eval.filter.dimension.OlapMemberFilter;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface IResMember extends IMember, IResTuple {
	IResHierarchy getHierarchy();

	IResLevel getLevel();

	/**
	 * Null is allowed, for example for a member with no parent.
	 */
	@Nullable
	IResMember getParent();

	@Nullable
	IResMemberKey getKey();

	String getCaption(Locale locale, OlapNameContext nameContext);

	String getName(OlapNameContext nameContext);

	String getUniqueName(OlapNameContext nameContext);

	int getChildrenCountForDrilldown(OlapCalculatedMemberManager calcMemberManager, @Nullable OlapMemberFilter memberFilter);

	@Nullable
	OlapCellPropertyValue getCellPropertyValue(OlapCellProperty cellProperty);

	/**
	 * Takes an optional member filter and may return null; the one-argument overload below has no
	 * filter and is not marked nullable.
	 */
	@Nullable
	OlapScalarEntity getPropertyValue(@Nullable OlapMemberFilter memberFilter, String propertyName);

	OlapScalarEntity getPropertyValue(String propertyName);

	/**
	 * Implementations that do not override this report false.
	 */
	default boolean isAll() {
		return false;
	}

	boolean isAncestor(IResMember member);
}
