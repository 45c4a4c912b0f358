/*
 * Monitoring modes; an absent attribute reads as NONE.
 */
package rallemex.iccube.configuration.component;

public enum OlapEngineMdxEvalProfileMonitoringMode {
    NONE,
    TEST,
}
