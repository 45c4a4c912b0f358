/*
 * Declares how auto-exist bitmaps are handled per member: fetching a bitmap that is never null,
 * creating a base member bitmap, recording a relation between two members, and reporting bitmap
 * size per level.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.iccube.olap.entity.level.OlapLevel;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.index.bitmap.OlapBitmap;

import org.jetbrains.annotations.NotNull;
import org.roaringbitmap.buffer.MutableRoaringBitmap;

public interface IOlapAutoExistBitmapProvider {
    // - auto exist
    @NotNull
    OlapBitmap getAutoExistBitmap(OlapMember member);

    MutableRoaringBitmap createBaseMemberBitmap(OlapMember member);

    void addAutoExistRelation(OlapMember member, OlapMember relatedMember);

    long getBitmapSize(OlapLevel level);
}
