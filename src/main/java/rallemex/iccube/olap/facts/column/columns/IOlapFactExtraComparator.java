/*
 * Breaks ties in a column binary search by comparing the remaining columns at a sorted row index.
 */
package rallemex.iccube.olap.facts.column.columns;

public interface IOlapFactExtraComparator
{
   int compareOtherColumns( int misKeySortedIdx );
}
