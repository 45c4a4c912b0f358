package rallemex.iccube.mdx.parser.ast.select;

/**
 * Records how many axes a select query specified and returns that count through
 * getSpecifiedAxisCount.
 */
public class MdxSelectQueryInfo {

  private final int axisCount;

  public MdxSelectQueryInfo(int axisCount) {
    this.axisCount = axisCount;
  }

  public int getSpecifiedAxisCount() {
    return axisCount;
  }
}
