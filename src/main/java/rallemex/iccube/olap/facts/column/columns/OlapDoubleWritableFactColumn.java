/*
 * Lets a caller overwrite the double held at a row without going through boxed values.
 */
package rallemex.iccube.olap.facts.column.columns;

public interface OlapDoubleWritableFactColumn {

    void setQuickRawFact(int rowId, double factValue);

}
