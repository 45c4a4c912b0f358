/*
 * A named schema script exposing its text content.
 */
package rallemex.iccube.builder.model.def;

import rallemex.iccube.contextual.IOlapContextual;

public interface IOlapBuilderScriptDef extends IOlapBuilderNamedDef, IOlapContextual {

  String getContent();

}
