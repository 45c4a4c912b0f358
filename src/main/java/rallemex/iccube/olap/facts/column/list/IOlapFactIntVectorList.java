/*
 * Empty subtype of IOlapFactVectorList with no members of its own.
 */
package rallemex.iccube.olap.facts.column.list;

public interface IOlapFactIntVectorList extends IOlapFactVectorList {

}
