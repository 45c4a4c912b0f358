/*
 * The two syntaxes a custom format string can be applied with.
 */
package rallemex.iccube.olap.entity.properties.cell;

public enum OlapFormatStringSyntax {
    JAVA,
    EXCEL
}
