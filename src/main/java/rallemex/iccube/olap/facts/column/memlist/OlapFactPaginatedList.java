/*
 * Declares an empty abstract type with no members.
 */
package rallemex.iccube.olap.facts.column.memlist;

public abstract class OlapFactPaginatedList
{
}
