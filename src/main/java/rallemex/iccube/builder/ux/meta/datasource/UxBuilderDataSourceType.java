/*
 * Describes one selectable data source type: a string id, an optional image, and a supplier that
 * builds the typed creation wizard for that type.
 */
package rallemex.iccube.builder.ux.meta.datasource;

import rallemex.iccube.builder.ux.meta.datasource.wizard.UxBuilderCreateTypedDataSourceWizard;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class UxBuilderDataSourceType {

  private final String id;
  @Nullable
  private final UxImage image;
  private final Supplier<UxBuilderCreateTypedDataSourceWizard> wizardFactory;

  public UxBuilderDataSourceType(String id, @Nullable UxImage image, Supplier<UxBuilderCreateTypedDataSourceWizard> wizardFactory) {
    this.id = id;
    this.image = image;
    this.wizardFactory = wizardFactory;
  }

  public String getId() {
    return id;
  }

  @Nullable
  public UxImage getImage() {
    return image;
  }

  /**
   * Calls the supplier on every invocation, so whether callers get a fresh or a shared wizard
   * depends on the supplier given to the constructor.
   */
  public UxBuilderCreateTypedDataSourceWizard createTypedWizard() {
    return wizardFactory.get();
  }

  @Override
  public String toString() {
    return id;
  }
}
