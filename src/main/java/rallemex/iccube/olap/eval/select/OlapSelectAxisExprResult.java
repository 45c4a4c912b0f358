/*
 * Pairs the tuple sets evaluated for each axis with an optional list of sub-cube entities. The
 * accessor is overridden only to mark the sub-cube list nullable.
 */
package rallemex.iccube.olap.eval.select;

import rallemex.iccube.olap.entity.set.OlapTupleSet;
import rallemex.iccube.olap.entity.subcube.OlapSubCubeEntity;
import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public record OlapSelectAxisExprResult(List<OlapTupleSet<OlapTuple>> axes, @Nullable List<OlapSubCubeEntity> subCubes) {

    @Nullable
    public List<OlapSubCubeEntity> subCubes() {
        return subCubes;
    }
}
