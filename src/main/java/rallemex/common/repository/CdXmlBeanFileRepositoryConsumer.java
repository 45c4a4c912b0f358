/*
 * Two-argument callback that may throw a checked exception chosen by its caller.
 */
package rallemex.common.repository;

@FunctionalInterface
public interface CdXmlBeanFileRepositoryConsumer<T1, T2, E extends Exception> {

  void accept(final T1 t1, final T2 t2) throws E;
}
