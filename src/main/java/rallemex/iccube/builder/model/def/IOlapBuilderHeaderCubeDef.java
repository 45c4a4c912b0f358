/*
 * A cube definition that holds its own data sources, dimensions and calculated members but does
 * not take facts.
 */
package rallemex.iccube.builder.model.def;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;

import java.util.List;

public interface IOlapBuilderHeaderCubeDef extends IOlapBuilderCubeDef {

  List<IOlapBuilderDataSource> getDataSources();

  List<IOlapBuilderDimensionDef> getDimensions();

  List<IOlapBuilderCalcMemberDef> getCalcMembers();

  @Override
  default void addFact(OlapBuilderFacts fact) {
    // Always throws, so any code path that adds facts must not reach a header cube.
    throw new CdShouldNotBeHereProgrammingException();
  }
}
