/*
 * Declares an interface with no members.
 */
package rallemex.iccube.builder;

public interface OlapBuilderUxModel {
}
