/*
 * An empty interface that declares no methods, so implementing it only adds the type.
 */
package rallemex.iccube.builder.ux.meta.common.model;

public interface UxAutomodel {
}
