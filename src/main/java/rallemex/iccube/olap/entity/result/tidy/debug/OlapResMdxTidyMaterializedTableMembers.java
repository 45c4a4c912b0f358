/*
 * Row-level view of one hierarchy's members on a materialized axis. Each accessor turns a row
 * index into a tuple index through the axis, then into a member index through the members info,
 * and reads the requested attribute at that member. The two assertEquals methods compare this view
 * against another materialized view or against a list of expected tuples, reporting mismatches
 * through the tidy assertion helpers.
 */
package rallemex.iccube.olap.entity.result.tidy.debug;

import rallemex.iccube.olap.component.naming.OlapNameContext;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.result.tidy.OlapResMdxTidyUtils;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapResMdxTidyMaterializedTableMembers {

    /**
     * Maps row indices to tuple indices and also supplies the row count.
     */
    private final OlapResMdxTidyMaterializedTableAxis axisInfo;
    /**
     * Maps tuple indices to member indices and holds the per-member attributes and DP values.
     */
    private final OlapResMdxTidyMaterializedTableMembersInfo membersInfo;
    private final OlapResMdxTidyMaterializedTableMembersColumn column;

    public OlapResMdxTidyMaterializedTableMembers(OlapResMdxTidyMaterializedTableAxis axisInfo, OlapResMdxTidyMaterializedTableMembersInfo membersInfo,
                                                  OlapResMdxTidyMaterializedTableMembersColumn column) {
        this.axisInfo = axisInfo;
        this.membersInfo = membersInfo;
        this.column = column;
    }

    public int getRowCount() {
        return axisInfo.getRowCount();
    }

    /**
     * Two-step lookup shared by every per-row getter below: if row 2 sits on tuple 5 and tuple 5
     * uses member 1, the result is 1.
     */
    public int getMemberIndex(int rowIndex) {
        int tupleIndex = axisInfo.getTupleIndex(rowIndex);
        int memberIndex = membersInfo.getMemberIndex(tupleIndex);
        return memberIndex;
    }

    public String getName(int rowIndex) {
        int memberIndex = getMemberIndex(rowIndex);
        return membersInfo.getName(memberIndex);
    }

    public String getCaption(int rowIndex) {
        int memberIndex = getMemberIndex(rowIndex);
        return membersInfo.getCaption(memberIndex);
    }

    public @Nullable String getIc3Iso2(int rowIndex) {
        int memberIndex = getMemberIndex(rowIndex);
        return membersInfo.getIc3Iso2(memberIndex);
    }

    public @Nullable Number getIc3Lat(int rowIndex) {
        int memberIndex = getMemberIndex(rowIndex);
        return membersInfo.getIc3Lat(memberIndex);
    }

    public @Nullable Number getIc3Long(int rowIndex) {
        int memberIndex = getMemberIndex(rowIndex);
        return membersInfo.getIc3Long(memberIndex);
    }

    public @Nullable String getColor(int rowIndex) {
        int memberIndex = getMemberIndex(rowIndex);
        return membersInfo.getColor(memberIndex);
    }

    /**
     * Returns null when no value list exists for prop; otherwise the value is read at the row's
     * member index, not at the row index.
     */
    public @Nullable Object getDpValue(String prop, int rowIndex) {
        List<Object> values = membersInfo.getDpValues(prop);
        if (values != null) {
            int memberIndex = getMemberIndex(rowIndex);
            return values.get(memberIndex);
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------------------------
    // assert members
    // ------------------------------------------------------------------------------------------------------------

    public void assertEquals(OlapResMdxTidyMaterializedTableMembers other, String kind) {
        // kind sets the depth of the check: "all" compares caption, name and unique name on each
        // row and then the DP names, types and values; "caption" compares captions only; any other
        // string compares only the row counts. In every case the row count must be positive and
        // equal on both sides.
        int rowCount = axisInfo.getRowCount();
        OlapResMdxTidyUtils.assertTrue("row count", rowCount > 0);
        OlapResMdxTidyUtils.assertEquals("row count", rowCount, other.axisInfo.getRowCount());
        for (int rr = 0; rr < rowCount; rr++) {
            // Each side resolves its own tuple and member indices, so two views that order their
            // members differently can still compare equal row by row.
            int thisTupleIndex = axisInfo.getTupleIndex(rr);
            int thisMemberIndex = membersInfo.getMemberIndex(thisTupleIndex);
            int otherTupleIndex = other.axisInfo.getTupleIndex(rr);
            int otherMemberIndex = other.membersInfo.getMemberIndex(otherTupleIndex);
            if (kind.equals("all") || kind.equals("caption")) {
                String thisCaption = membersInfo.getCaption(thisMemberIndex);
                String otherCaption = other.membersInfo.getCaption(otherMemberIndex);
                OlapResMdxTidyUtils.assertEquals("member caption:" + rr, thisCaption, otherCaption);
            }
            if (kind.equals("all")) {
                String thisName = membersInfo.getName(thisMemberIndex);
                String otherName = other.membersInfo.getName(otherMemberIndex);
                OlapResMdxTidyUtils.assertEquals("member name:" + rr, thisName, otherName);
                String thisUName = membersInfo.getUniqueName(thisMemberIndex);
                String otherUName = other.membersInfo.getUniqueName(otherMemberIndex);
                OlapResMdxTidyUtils.assertEquals("member unique-name:" + rr, thisUName, otherUName);
            }
        }
        if (kind.equals("all")) {
            List<String> thisDpNames = membersInfo.getDpNames();
            List<String> otherDpNames = other.membersInfo.getDpNames();
            OlapResMdxTidyUtils.assertEquals("member DP names", thisDpNames, otherDpNames);
            // Once the name lists match, iterating this side's names covers both sides; a null
            // list skips the per-property checks.
            if (thisDpNames != null) {
                for (String prop : thisDpNames) {
                    OlapScalarEntityTidyType thisDpType = membersInfo.getDpType(prop);
                    OlapScalarEntityTidyType otherDpType = other.membersInfo.getDpType(prop);
                    OlapResMdxTidyUtils.assertEquals("member DP type:" + prop, thisDpType, otherDpType);
                    List<Object> thisDpValues = membersInfo.getDpValues(prop);
                    List<Object> otherDpValues = other.membersInfo.getDpValues(prop);
                    OlapResMdxTidyUtils.assertEquals("member DP values:" + prop, thisDpValues, otherDpValues);
                }
            }
        }
    }

    /**
     * Compares each row's stored unique name with the member at position hierarchy of the matching
     * expected tuple, built with the default naming context. Only rows below expected.size() are
     * checked, and the row counts are not compared.
     */
    public void assertEquals(List<OlapTuple> expected, int hierarchy) {
        for (int rr = 0; rr < expected.size(); rr++) {
            OlapMember expectedMember = expected.get(rr).getMember(hierarchy);
            String expectedUniqueName = expectedMember.getUniqueName(OlapNameContext.DEFAULT_VALUES);
            int tupleIndex = axisInfo.getTupleIndex(rr);
            int memberIndex = membersInfo.getMemberIndex(tupleIndex);
            String uniqueName = membersInfo.getUniqueName(memberIndex);
            OlapResMdxTidyUtils.assertEquals("member unique-name:" + rr, expectedUniqueName, uniqueName);
        }
    }
}
