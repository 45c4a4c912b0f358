package rallemex.iccube.builder.ux.meta.common.wizard;

/**
 * Wizard property naming a model item by its UUID and its display name; the UX sends it back as a
 * map with the keys "uuid" and "name".
 */
public class UxBuilderWizardUuidProp {
  /**
   * The uuid identifies the item; the name is only for display.
   */
  private final String uuid;
  private final String name;

  public UxBuilderWizardUuidProp(String uuid, String name) {
    this.uuid = uuid;
    this.name = name;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }
}
