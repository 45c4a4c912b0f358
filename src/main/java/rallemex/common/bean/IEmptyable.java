/*
 * Implemented by types that produce a T set up for an empty model.
 */
package rallemex.common.bean;

public interface IEmptyable <T> {

    T setupForEmptyModel();
}
