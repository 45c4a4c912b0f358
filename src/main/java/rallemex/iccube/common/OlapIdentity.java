/*
 * Anything that exposes a name through getName.
 */
package rallemex.iccube.common;

public interface OlapIdentity {
    String getName();
}
