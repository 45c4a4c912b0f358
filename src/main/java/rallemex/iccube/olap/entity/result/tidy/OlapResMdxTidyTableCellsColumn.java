/*
 * Column of cell values taken from an MDX result for one tuple, backed by an optional page of
 * cells. Its tidy type comes from the page, or is NULL when there is no page. Numeric reads go to
 * the page, giving nullValue for one cell or an empty array when the page is missing. When axis 0
 * is laid out as columns, the header MDX info joins one entry per hierarchy for this column's
 * tuple.
 */
package rallemex.iccube.olap.entity.result.tidy;

import rallemex.iccube.olap.entity.result.tidy.builder.OlapResMdxTidyBuilderCellsPage;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableBuilder;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableColumnHierarchyInfo;
import rallemex.iccube.olap.entity.result.tidy.debug.OlapResMdxTidyMaterializedTableMembersInfo;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyTableCellsColumn<T> extends OlapResMdxTidyTableColumn<T> {
   private final OlapResMdxTidyTable result;
   private final int axis;
   private final int tupleIdx;
   private final int hierarchyCount;
   private final OlapResMdxTidyMaterializedTableColumnHierarchyInfo hierarchyInfo;
   private final @Nullable OlapResMdxTidyBuilderCellsPage page;

   public OlapResMdxTidyTableCellsColumn(OlapResMdxTidyTable result,
                                         String name, final String caption,
                                         final int axis, final int tupleIdx,
                                         final int hierarchyCount,
                                         final OlapResMdxTidyMaterializedTableColumnHierarchyInfo hierarchyInfo,
                                         final int rowCount,
                                         @Nullable OlapResMdxTidyBuilderCellsPage page) {
      // The type must be known before the superclass call, so a missing page is mapped to NULL
      // right in the call.
      super(page != null ? page.getType() : OlapScalarEntityTidyType.NULL, name, caption, rowCount);
      this.result = result;
      this.axis = axis;
      this.tupleIdx = tupleIdx;
      this.hierarchyCount = hierarchyCount;
      this.hierarchyInfo = hierarchyInfo;
      this.page = page;
   }

   @Override
   public @Nullable OlapResTidyTableMdxInfo getHeaderMdxInfo() {
      // Header info exists only when axis 0 is laid out as columns; otherwise the method gives
      // null, as the base does.
      if (result.isAxis0asColumns()) {
         List<OlapResTidyTableMdxInfo> infos = new ArrayList<>();
         // The per-hierarchy member infos for axis 0 are rebuilt on every call, not cached.
         final OlapResMdxTidyMaterializedTableMembersInfo[] hMembersInfo = OlapResMdxTidyMaterializedTableBuilder.createInfosAxis0(result.getContext(), false, result);
         // Walks hierarchyCount hierarchies, so the built array must hold at least that many
         // entries.
         for (int hh = 0; hh < hierarchyCount; hh++) {
            final OlapResMdxTidyMaterializedTableMembersInfo membersInfo = hMembersInfo[hh];
            // Translates this column's tuple index into the member index used by the hh-th
            // hierarchy's info.
            final int memberIndex = membersInfo.getMemberIndex(tupleIdx);
            // Each entry uses the unique name of its own hierarchy, the hh-th one of every axis 0
            // tuple.
            final String hierUN = result.getAxis0().get(0).getMember(hh).getHierarchy().getUniqueName(result.getNameContext());
            final OlapResTidyTableMdxInfo info = membersInfo.getMdxInfo(hierUN, memberIndex);
            infos.add(info);
         }

         // The per-hierarchy entries are merged into one header info in hierarchy order.
         return OlapResTidyTableMdxInfo.join(infos);
      }
      return null;
   }

   @Override
   public double getDoubleValue(int index, double nullValue) {
      if (getType() == OlapScalarEntityTidyType.NUMERIC) {
         // A missing page yields nullValue for every index rather than an error.
         return page != null ? page.getDoubleValue(index, nullValue) : nullValue;
      }
      return super.getDoubleValue(index, nullValue);
   }

   @Override
   public double[] toDoubleArray(double nullValue) {
      if (getType() == OlapScalarEntityTidyType.NUMERIC) {
         // Without a page the array is empty, not rowCount long, so callers cannot rely on its
         // length matching getRowCount.
         return page != null ? page.toDoubleArray(nullValue) : new double[0];
      }
      return super.toDoubleArray(nullValue);
   }
}
