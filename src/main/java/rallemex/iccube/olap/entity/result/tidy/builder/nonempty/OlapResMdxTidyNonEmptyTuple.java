/*
 * Pairs a tuple with its si, the position it had on its axis before empty entries were removed, so
 * consumers can reach data stored under the original numbering.
 */
package rallemex.iccube.olap.entity.result.tidy.builder.nonempty;

import rallemex.iccube.olap.entity.tuple.OlapTuple;

import java.util.Objects;

public class OlapResMdxTidyNonEmptyTuple {
    final private OlapTuple tuple;
    final private int /* tuple-pos */si;

    public OlapResMdxTidyNonEmptyTuple(OlapTuple tuple, int tupleIndex) {
        this.tuple = tuple;
        this.si = tupleIndex;
    }

    public OlapTuple getTuple() {
        return tuple;
    }

    public int getSi() {
        return si;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OlapResMdxTidyNonEmptyTuple that = (OlapResMdxTidyNonEmptyTuple) o;
        // Equality and hash use both tuple and si, so the same tuple at two positions counts as
        // two entries.
        return si == that.si && Objects.equals(tuple, that.tuple);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tuple, si);
    }

    @Override
    public String toString() {
        // Printed as the si, a dot, then the tuple.
        return si + "." + tuple;
    }
}
