/*
 * Declares hooks to run before marshalling and after unmarshalling.
 */
package rallemex.iccube.builder.factory.schema;

public interface IOlapBuilderJaxbListener {
    void beforeMarshal();

    void afterUnmarshal();
}
