/*
 * Stateless abstract base type for data table responses, such as the error response.
 */
package rallemex.iccube.gvi;

public abstract class GviMaterializedDataTableResponse {

    public GviMaterializedDataTableResponse() {
    }
}
