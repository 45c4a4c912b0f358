/*
 * A tuple as an ordered list of members read by depth.
 */
package rallemex.iccube.olap.entity.result.model;

public interface IResTuple {
	boolean isMember();

	int getMemberCount();

	IResMember getMember(int depth);
}
