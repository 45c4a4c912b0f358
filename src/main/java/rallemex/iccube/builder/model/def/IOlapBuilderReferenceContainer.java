/*
 * Contract for definitions that resolve their references through a solver, given optional tabular
 * data to resolve columns against.
 */
package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.contextual.IOlapContextual;

import org.jetbrains.annotations.Nullable;

public interface IOlapBuilderReferenceContainer extends IOlapContextual {

  void solveReference(OlapBuilderReferenceSolver parent, @Nullable IOlapBuilderTabularDataDef tabularData);
}
