/*
 * Names the stage a schema load is in; save point sets start in FULL_LOAD.
 */
package rallemex.iccube.olap.goodies.incrload;

public enum IncrLoadPhase {
    FULL_LOAD,
    LOADING_DATA,
    BUILDING_SCHEMA
}
