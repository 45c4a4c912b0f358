/*
 * Selects which header line a column renders during pretty-printing.
 */
package rallemex.iccube.olap.entity.result.tidy.prettyprint;

public enum OlapResMdxTidyPrettyPrinterHeader {
    SEPARATOR,
    NAME,
    TYPE,
    SUB_TYPE,
    FORMAT_STRING;
}
