/*
 * Single-method contract returning a string for an integer index.
 */
package rallemex.iccube.olap.entity.result.tidy.prettyprint;

@FunctionalInterface
public interface OlapResMdxTidyPrettyPrinterHeaderValue {
    String get(int index);
}
