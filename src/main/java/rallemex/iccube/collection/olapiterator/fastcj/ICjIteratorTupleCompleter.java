/*
 * Fills missing positions of a member combination; complete reports success.
 */
package rallemex.iccube.collection.olapiterator.fastcj;

import rallemex.iccube.olap.entity.member.OlapMember;

public interface ICjIteratorTupleCompleter {
    boolean complete(OlapMember[] currCombination);
    String log();
}
