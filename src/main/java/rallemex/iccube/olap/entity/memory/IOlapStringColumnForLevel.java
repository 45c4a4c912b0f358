/*
 * Declares a per-level column of values indexed by member index: values are appended with an
 * optional member key, read back by index, compared ignoring case, binary-searched through sorted
 * member indexes, trimmed to size and measured.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.common.collection.CdPaginatedIntList;
import rallemex.iccube.olap.entity.member.OlapMemberKey;

import org.jetbrains.annotations.Nullable;

/** Column of values for the members of a level */
public interface IOlapStringColumnForLevel<T> {
    int size();
    void addNewValue(@Nullable OlapMemberKey memberKey, T value);
    T getValueAsObject(int memberIndex);
    boolean equalsIgnoreCase(int memberIndex, T theKey);
    void trimToSize();

    int binarySearchIgnoreCase(CdPaginatedIntList sortedMemberIndexes, T keyValue);
    long sizeOf();
}
