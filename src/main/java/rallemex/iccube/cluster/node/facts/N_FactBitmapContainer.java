/*
 * Read access to a fact table's per-member bitmaps, together with its schema and measure group,
 * its row count and which members or hierarchies it indexes.
 */
package rallemex.iccube.cluster.node.facts;

import rallemex.iccube.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.iccube.cluster.shared.schema.S_MemberDef;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;

import org.jetbrains.annotations.Nullable;

public interface N_FactBitmapContainer {
    String getSchemaName();

    String getNameForStats();

    S_MeasureGroupDef getMeasureGroupDef();

    /**
     * May return null, so callers must handle a member that has no bitmap.
     */
    @Nullable OlapFactsBitmap getForRead(S_MemberDef member);

    int getNumberOfRows();

    boolean isIndexing(S_MemberDef member);

    boolean isIndexingHierarchy(int hierarchyIndex);
}
