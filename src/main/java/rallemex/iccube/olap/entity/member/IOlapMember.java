package rallemex.iccube.olap.entity.member;

import org.jetbrains.annotations.Nullable;

/**
 * Minimal member view: name, key, parent (null at the top) and whether it is a leaf level.
 */
public interface IOlapMember {

	/**
	 * @return Short Member Name
	 */
	String getNameX();

	/**
	 * @return Member Key Value
	 */
	Comparable getKeyValue();

	/**
	 * @return Member Parent Member
	 */
	@Nullable
	IOlapMember getParent();

	/**
	 * @return TRUE if the member belongs to the last hierarchy level
	 */
	boolean isLastLevel();
}
