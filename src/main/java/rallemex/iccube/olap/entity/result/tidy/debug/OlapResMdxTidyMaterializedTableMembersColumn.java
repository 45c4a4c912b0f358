/*
 * Column type for members on an axis. Each row resolves through the owning table's axis and
 * members info to a member name or unique name. The column can be flattened into a character
 * column of captions and gives header and width text to the tidy pretty printer.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.olap.entity.result.tidy.TidyTableClassID;
import rallemex.iccube.olap.entity.result.tidy.prettyprint.OlapResMdxTidyPrettyPrinterHeader;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyMaterializedTableMembersColumn extends OlapResMdxTidyMaterializedTableColumn {

    public OlapResMdxTidyMaterializedTableMembersColumn(@Nullable String role, String name, String caption, OlapResMdxTidyMaterializedTableColumnAxisInfo axis) {
        // Always built with class ID MDX_MEMBERS and type CHARACTER, and that class ID is what the
        // column deserializer dispatches on.
        super(TidyTableClassID.MDX_MEMBERS, role, name, caption, OlapScalarEntityTidyType.CHARACTER, null, axis);
    }

    /**
     * Here axisInfo lists tuple indices by row, so its size is the row count; each row becomes its
     * member's caption, giving a flat CHARACTER column with this column's name and caption.
     */
    public OlapResFlatTidyMaterializedTableColumn<?> toFlat(List<Integer> axisInfo, OlapResMdxTidyMaterializedTableMembersInfo membersInfo) {
        ArrayList<String> values = new ArrayList<>();
        int rowCount = axisInfo.size();
        for (int rr = 0; rr < rowCount; rr++) {
            values.add(toFlatCaption(axisInfo, membersInfo, rr));
        }
        return new OlapResFlatTidyMaterializedTableColumn<>(OlapScalarEntityTidyType.CHARACTER, getName(), getCaption(), values);
    }

    private String toFlatCaption(List<Integer> axisInfo, OlapResMdxTidyMaterializedTableMembersInfo membersInfo, int rowIndex) {
        int tupleIndex = axisInfo.get(rowIndex);
        int memberIndex = membersInfo.getMemberIndex(tupleIndex);
        String caption = membersInfo.getCaption(memberIndex);
        return caption;
    }

    @Override
    public void setNaN() {
    }

    @Override
    public int prettyPrintMaxWidth(OlapResMdxTidyMaterializedTable table) {
        // The width is the longest of the four header lines (SEPARATOR is left out) and of every
        // row's printed name; for example a header "KT: date" (8 chars) with names up to 6 chars
        // gives 8.
        int max = 0;
        max = Math.max(max, this.prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.NAME).length());
        max = Math.max(max, this.prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.TYPE).length());
        max = Math.max(max, this.prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.SUB_TYPE).length());
        max = Math.max(max, this.prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader.FORMAT_STRING).length());
        int rowCount = table.getRowCount();
        for (int rr = 0; rr < rowCount; rr++) {
            max = Math.max(max, this.prettyPrint(table, rr).length());
        }
        return max;
    }

    @Override
    public String prettyPrintHeader(OlapResMdxTidyPrettyPrinterHeader header) {
        OlapResMdxTidyMaterializedTableColumnLevelInfo level = this.axis.getLevelInfo();
        OlapResMdxTidyMaterializedTableColumnHierarchyInfo hierarchy = this.axis.getHierarchyInfo();
        // Same resolution as the axis info's getType and getSubType: the level comes first, the
        // hierarchy's type is used only when there is no level, and a subtype only ever comes from
        // a level.
        OlapResMdxTidyMaterializedTableMemberType kt = level != null ? level.getType() : hierarchy.getType();
        OlapResMdxTidyMaterializedTableMemberSubType lt = level != null ? level.getSubType() : null;
        switch (header) {
            case NAME:
                return this.name + "[" + this.caption +"]";
            case TYPE:
                // A missing value prints as an empty suffix such as "KT: ", and a present one
                // prints its enum name, such as "LT: MONTH".
                return "KT: " + (kt != null ? kt : "");
            case SUB_TYPE:
                return "LT: " + (lt != null ? lt : "");
            case FORMAT_STRING:
                return "FS: ";
            case SEPARATOR:
                return "--";
            default:
                return "";
        }
    }

    @Override
    public String prettyPrint(OlapResMdxTidyMaterializedTable table, int rowIndex) {
        // Rows print the member name, whereas toFlat emits captions.
        return this.getName(table, rowIndex);
    }

    public String getName(OlapResMdxTidyMaterializedTable table, int rowIndex) {
        // The column's axis number picks the axis and, together with its hierarchy index, picks
        // the members info, so this column must belong to the given table.
        OlapResMdxTidyMaterializedTableAxis axisInfo = table.getAxis(this.axis.getAxis());
        OlapResMdxTidyMaterializedTableMembersInfo membersInfo = table.getMembers(this.axis.getAxis(), this.axis.getHierarchyIdx());
        int tupleIndex = axisInfo.getTupleIndex(rowIndex);
        int memberIndex = membersInfo.getMemberIndex(tupleIndex);
        String name = membersInfo.getName(memberIndex);
        return name;
    }

    public String getUniqueName(OlapResMdxTidyMaterializedTable table, int rowIndex) {
        OlapResMdxTidyMaterializedTableAxis axisInfo = table.getAxis(this.axis.getAxis());
        OlapResMdxTidyMaterializedTableMembersInfo membersInfo = table.getMembers(this.axis.getAxis(), this.axis.getHierarchyIdx());
        int tupleIndex = axisInfo.getTupleIndex(rowIndex);
        int memberIndex = membersInfo.getMemberIndex(tupleIndex);
        String name = membersInfo.getUniqueName(memberIndex);
        return name;
    }
}
