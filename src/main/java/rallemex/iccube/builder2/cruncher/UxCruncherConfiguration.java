/*
 * Selects which analyses crunchTable runs and caps the rows it reads; -1 means no cap.
 */
package rallemex.iccube.builder2.cruncher;

public class UxCruncherConfiguration {

  public final int maxRowCount;
  public final boolean distincts;
  public final boolean relations;

  public UxCruncherConfiguration(int maxRowCount, boolean distincts, boolean relations) {
    this.maxRowCount = maxRowCount;
    this.distincts = distincts;
    this.relations = relations;
  }


}
