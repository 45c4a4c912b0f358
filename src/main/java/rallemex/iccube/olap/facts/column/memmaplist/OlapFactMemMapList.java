/*
 * Declares an abstract class with no fields, methods or constructors.
 */
package rallemex.iccube.olap.facts.column.memmaplist;

public abstract class OlapFactMemMapList {
}
