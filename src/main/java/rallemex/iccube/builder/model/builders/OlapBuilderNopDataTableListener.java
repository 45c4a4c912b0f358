/*
 * Listener that keeps all base defaults and does nothing per row.
 */
package rallemex.iccube.builder.model.builders;

public class OlapBuilderNopDataTableListener extends OlapBuilderAbstractTableListener {
}
