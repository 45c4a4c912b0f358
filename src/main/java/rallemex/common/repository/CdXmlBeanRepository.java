/*
 * Base for bean repositories. It holds the friendly type name used in messages and the classes
 * array used for XML binding. It parses one bean from a reader and turns parse failures into a
 * logged warning and a null result.
 */
package rallemex.common.repository;

import rallemex.common.xml.CdXmlUtils;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.Reader;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CdXmlBeanRepository<T extends CdXmlBean> {

  public static final Logger LOGGER = Logger.getLogger("icCube.general");

  protected final String beanFriendlyTypeName;
  protected final Class[] classes;

  public CdXmlBeanRepository(final @NotNull String beanFriendlyTypeName, final @NotNull Class... classes) {
    this.beanFriendlyTypeName = beanFriendlyTypeName;
    this.classes = classes;
  }

  @Nullable
  public T unmarshallBean(final @NotNull File file, final @NotNull Reader reader, final @NotNull String errInfo) {
    try {
      // The cast to T is not checked at runtime, so any class in the classes array can come back
      // here.
      final T bean = (T) CdXmlUtils.unmarshall(file, reader, classes);
      return bean;
    } catch (JAXBException | RuntimeException ex) {
      reportUnmarshallBeanError(errInfo, ex);
      return null;
    }
  }


  /**
   * When errInfo is null, the suffix is left out. The second warning carries the exception with
   * its stack trace.
   */
  protected void reportUnmarshallBeanError(final @Nullable String errInfo, Exception exception) {
    LOGGER.warn(beanFriendlyTypeName + " file error " + (errInfo == null ? "" : " : " + errInfo));
    LOGGER.warn("- error details:", exception);
  }


}
