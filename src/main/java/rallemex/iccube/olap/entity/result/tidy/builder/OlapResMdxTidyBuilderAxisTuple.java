/*
 * Callback that receives each tuple of an axis with its index.
 */
package rallemex.iccube.olap.entity.result.tidy.builder;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

@FunctionalInterface
public interface OlapResMdxTidyBuilderAxisTuple {
	void tuple(OlapTuple tuple, int tupleIndex);
}
