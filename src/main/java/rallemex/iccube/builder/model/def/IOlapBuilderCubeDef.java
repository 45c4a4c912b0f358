package rallemex.iccube.builder.model.def;

import rallemex.iccube.builder.datasource.facts.OlapBuilderFacts;
import rallemex.iccube.contextual.IOlapContextual;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Cube definition: its facts (measure groups) and calculated measures; validated under the schema.
 */
public interface IOlapBuilderCubeDef extends IOlapBuilderNamedDef, IOlapBuilderUuidDef, IOlapContextual, IOlapBuilderValidationEnabled<IOlapBuilderSchemaDef, IOlapBuilderCubeDef> {

  /**
   * Id of the cube, kept apart from its name, which setName below can change.
   */
  String getId();

  void setName(String name);

  @Override
  String getDescription();

  /**
   * All facts of the cube; the overload below looks one up by name.
   */
  List<IOlapBuilderBaseFactsDef> getFacts();

  /**
   * Facts of the given name, null when there is none.
   */
  @Nullable IOlapBuilderBaseFactsDef getFacts(String name);

  boolean hasFacts(IOlapBuilderBaseFactsDef factsDef);

  /**
   * Takes the concrete OlapBuilderFacts, not the facts interface.
   */
  void addFact(OlapBuilderFacts fact);

  List<IOlapBuilderCalcMemberDef> getCalcMeasures();

  /**
   * Removes every calculated measure of the cube.
   */
  void clearCalcMeasures();

  /**
   * Lets the facts prepare themselves, given the schema dimensions, before being written.
   */
  void beforeMarshal(List<IOlapBuilderDimensionDef> dimensions);
}
