/*
 * Per-hierarchy contract for building members from table rows. The listener is first initialised
 * with a hierarchy definition. Rows are then passed to addToHierarchy together with a member list,
 * and onProcessingDataCompleted is called once the data has been processed.
 */
package rallemex.iccube.builder.model.builders;

import rallemex.common.collection.CdArrayList;
import rallemex.iccube.builder.OlapBuilderContext;
import rallemex.iccube.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.olap.entity.member.OlapMember;

import java.util.List;
import java.util.function.Consumer;

public interface IOlapBuilderDimensionListener {

    void init(IOlapBuilderHierarchyDef hierarchyDef);

    OlapMember addToHierarchy(IOlapBuilderTableRow row, CdArrayList<OlapMember> members);

        void addNoBaseBaseLink(OlapMember baseMember, OlapMember member);

    void onProcessingDataCompleted(OlapBuilderContext context);

    boolean hasColumnDefWithArray();

    /**
     * A null result means rows are not routed through a sorter.
     */
    default ILineSorter getLineSorter() {
        return null;
    }

    String getHierarchyName();

    boolean isAttributeHierarchy();

    OlapMember addMissingAttributeMember();

    OlapMember addMissingNoBaseHierarchyMember();

    /**
     * Optional row sorter: mightLoadLine checks each row, and onEndProcessing receives the
     * buffered rows together with a consumer for distinct rows.
     */
    interface ILineSorter {
        boolean mightLoadLine(IOlapBuilderTableRow row);
        void onEndProcessing(List<OlapBuilderBufferDataTableRow> rows, Consumer<IOlapBuilderTableRow> distinct);
        boolean checkIsCompatible(ILineSorter lineSorter);
    }
}
