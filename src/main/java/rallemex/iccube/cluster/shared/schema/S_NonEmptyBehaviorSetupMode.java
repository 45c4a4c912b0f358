package rallemex.iccube.cluster.shared.schema;

/**
 * How the non-empty behavior of a calculated member without an explicit one is set up: MANUAL
 * takes ONE, AUTO derives it from the formula.
 */
public enum S_NonEmptyBehaviorSetupMode {
    /**
     * Gives ONE: the member may be non-empty anywhere, so no cell is skipped.
     */
    MANUAL,
    AUTO
}
