/*
 * Value of a member key: absent, single value, Java value, or tidy-table value.
 */
package rallemex.iccube.olap.entity.result.model;

import org.jetbrains.annotations.Nullable;

public interface IResMemberKey {
	boolean isNoValue();

	boolean isSingleValue();

	Object asJavaNativeValue();

	@Nullable
	Object toTidyTableValue();
}
