package rallemex.iccube.builder.ux.meta.datasource;

/**
 * Image shown in the UX for a data source type: a resource found next to the given class.
 */
public class UxImage {
  private final Class<?> owner;
  private final String resourceName;

  public UxImage(Class<?> owner, String resourceName) {
    this.owner = owner;
    this.resourceName = resourceName;
  }

  public Class<?> getOwner() {
    return owner;
  }

  public String getResourceName() {
    return resourceName;
  }
}
