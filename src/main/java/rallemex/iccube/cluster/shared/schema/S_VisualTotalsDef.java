/*
 * Builds a fact filter for visual totals: each inner member list becomes an OR sub-cube, and all
 * of them are added to one AND sub-cube. addToTor resolves that sub-cube against a fact page into
 * a bitmap and hands it to the caller's AND accumulator. Equality and hashing use both the tuple
 * dimensionality and the sub-cube, so two definitions match only when both match.
 */
package rallemex.iccube.cluster.shared.schema;

import rallemex.iccube.cluster.node.context.N_MdxRequestContext;
import rallemex.iccube.cluster.node.facts.N_FactPage;
import rallemex.iccube.olap.entity.member.OlapMember;
import rallemex.iccube.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.iccube.olap.index.bitmap.facts.IFactsBitmapAndTor;
import rallemex.iccube.olap.index.bitmap.facts.OlapFactsBitmap;
import rallemex.iccube.olap.index.bitmap.tor.OlapBitmapTor;

import java.util.List;

public class S_VisualTotalsDef {
    private S_FactSubCube subCube;
    private S_TupleDimensionalityDef dimensionality;

    public S_VisualTotalsDef(OlapTupleDimensionality dimensionality, List<List<OlapMember>> visualTotals) {
        this.dimensionality = new S_TupleDimensionalityDef(dimensionality);
        this.subCube = new S_FactSubCube(S_FactSubCube.Operation.AND);
        this.fillSubCube(visualTotals);
    }

    private void fillSubCube(List<List<OlapMember>> visualTotals) {
        // Example: [[A, B], [C]] gives (A OR B) AND C; an empty inner list still adds an OR
        // sub-cube, just with no members.
        for (List<OlapMember> tuples : visualTotals) {
            S_FactSubCube susuCube = new S_FactSubCube(S_FactSubCube.Operation.OR);
            for (OlapMember member : tuples)
                susuCube.addMember(new S_MemberDef(member));

            subCube.addSubCube(susuCube);
        }
    }

    public void addToTor(N_MdxRequestContext context, IFactsBitmapAndTor andtor, N_FactPage factPage) {
        OlapBitmapTor tor = subCube.createBitmapTor(context, factPage, null);
        // When the tor is empty, solve is never called and andtor receives nothing.
        if (tor.isEmpty())
            return;

        OlapFactsBitmap bitmap = tor.solve();
        andtor.add(bitmap);
    }

    public S_TupleDimensionalityDef getDimensionality() {
        return dimensionality;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        S_VisualTotalsDef that = (S_VisualTotalsDef) o;

        if (!dimensionality.equals(that.dimensionality)) return false;
        return subCube.equals(that.subCube);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal definitions always get equal
        // hash codes.
        int result = subCube.hashCode();
        result = 31 * result + (dimensionality.hashCode());
        return result;
    }
}
