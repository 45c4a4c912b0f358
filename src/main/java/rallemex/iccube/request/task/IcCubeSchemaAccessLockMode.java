/*
 * Lock modes a task can request on a schema: read, write or none.
 */
package rallemex.iccube.request.task;

public enum IcCubeSchemaAccessLockMode {
    READ,
    WRITE,
    NONE
}
