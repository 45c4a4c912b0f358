package rallemex.iccube.builder.model.def;

/**
 * Position of a table in the schema diagram.
 */
public interface IOlapBuilderDiagramTablePositionDef {

  /**
   * Id of the table placed.
   */
  String getTableId();

  /**
   * Left and top are the coordinates of the table in the diagram.
   */
  int getLeft();

  int getTop();
}
