package rallemex.iccube.builder.ux.meta.datasource;

/**
 * Image shown in the UX for a data source type: a class-path resource found next to the given
 * class, e.g. "rallemex/iccube/builder/datasource/spss/OlapBuilderSpssDataSource.png".
 */
public class UxImage {
  private final String path;

  public UxImage(Class<?> owner, String resourceName) {
    // Dots become slashes: owner a.b.C with "x.png" gives "a/b/x.png".
    this.path = owner.getPackageName().replace('.', '/') + '/' + resourceName;
  }

  public String getPath() {
    return path;
  }
}
