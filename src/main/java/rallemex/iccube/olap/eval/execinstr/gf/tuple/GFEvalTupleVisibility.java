package rallemex.iccube.olap.eval.execinstr.gf.tuple;

/**
 * Specifies how it handles the inheritance of dimensions that are not included
 * in the tuple itself.
 */
public enum GFEvalTupleVisibility {

    /** Tuple is self-contained. */
    STATIC,

    /** Tuple should inherit from slicer and subselect if any. */
    DYNAMIC,

    /** Tuple should inherit from slicer only. */
    DYNAMIC_SLICER
}
