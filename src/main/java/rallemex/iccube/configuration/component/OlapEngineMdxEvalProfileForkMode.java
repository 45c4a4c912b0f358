/*
 * Names the four fork modes; validate rejects a profile without one.
 */
package rallemex.iccube.configuration.component;

public enum OlapEngineMdxEvalProfileForkMode {
    SERVER,
    ROLE,
    TENANT,
    USER,
}
