/*
 * Loads and saves named XML beans kept as files with one extension and one character encoding.
 * Loading uses the virtual file system to find matching files, opens each one with the encoding,
 * and passes the reader to the inherited parser, which logs failures and returns null so bad files
 * are skipped. Saving never writes to disk itself: it gives the bean a file if it has none,
 * marshals it into an in-memory byte array, and hands the file and the bytes to a callback
 * supplied by the caller.
 */
package rallemex.common.repository;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdIoUtils;
import rallemex.common.xml.CdXmlUtils;

import jakarta.xml.bind.DataBindingException;
import jakarta.xml.bind.JAXBException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CdXmlBeanFileRepository<T extends CdXmlBean> extends CdXmlBeanRepository<T> {

  private final CdVFileSystem vfs;
  private final File beanDirectory;
  private final String beanFileEncoding;
  private final String beanFileExtension;

  public CdXmlBeanFileRepository(final @NotNull CdVFileSystem vfs,
                                 final @NotNull File beanDirectory,
                                 final @NotNull String beanFileEncoding,
                                 final @NotNull String beanFileExtension,
                                 final @NotNull String beanFriendlyTypeName,
                                 final @NotNull Class... classes) {
    super(beanFriendlyTypeName, classes);
    this.vfs = vfs;
    this.beanDirectory = beanDirectory;
    this.beanFileEncoding = beanFileEncoding;
    this.beanFileExtension = beanFileExtension;
  }

  public File getBeanDirectory() {
    return beanDirectory;
  }

  /**
   * Only beans that parsed are returned, so the list can be shorter than the number of matching
   * files, and it is empty when nothing matches. The filter needs the dot: with extension "xml",
   * "a.xml" passes but "axml" does not.
   */
  public List<T> unmarshallBeans(final @NotNull String relativeDirectory) throws IOException {
    final List<T> queries = new ArrayList<>();
    vfs.forEachFile(new File(beanDirectory, relativeDirectory),
                    entry -> entry.toFile().getName().endsWith("." + beanFileExtension),
                    vPath -> {
                      final T bean = unmarshallBean(vPath.path.toFile());
                      if (bean != null) {
                        queries.add(bean);
                      }
                    });
    return queries;
  }

  @Nullable
  public T unmarshallBean(final @NotNull File file) {
    String errInfo = " file [" + file.getAbsolutePath() + "]";
    // Both are declared outside the try so that finally can close them. Either may still be null
    // if opening failed, and closeQuietly accepts null.
    InputStream in = null;
    Reader reader = null;
    try {
      in = CdIoUtils.createInputStreamBOM(file, beanFileEncoding);
      reader = new BufferedReader(new InputStreamReader(in, beanFileEncoding));
      return unmarshallBean(file, reader, errInfo);
    } catch (IOException ex) {
      reportUnmarshallBeanError(errInfo, ex);
      return null;
    } finally {
      IOUtils.closeQuietly(reader, in);
    }
  }

  public <E extends Exception> void saveBeanForUX(final @NotNull File parentDirectory,
                                                  final @NotNull T bean,
                                                  final @NotNull CdXmlBeanFileRepositoryConsumer<File, byte[], E> callback) throws E {
    File beanFile = bean.getXmlFile();
    if (beanFile == null) {
      // Two beans whose names map to the same file name get distinct paths here; an existing file
      // keeps its name.
      beanFile = new File(parentDirectory, createUniqueXmlFileName(parentDirectory, bean.getName()));
      // The file is attached before marshalling. It stays on the bean even if marshalling then
      // throws and the callback never runs.
      bean.setXmlFile(beanFile);
    }
    saveBeanForUX(bean.getName(), beanFile, writer -> CdXmlUtils.marshall(writer, bean, classes), callback);
  }

  private <E extends Exception> void saveBeanForUX(final @NotNull String beanName,
                                                   final @NotNull File file,
                                                   final @NotNull MyMarshaller marshaller,
                                                   final @NotNull CdXmlBeanFileRepositoryConsumer<File, byte[], E> callback) throws E {
    // Marshalling finishes before the callback is called. A CdXmlBeanRepositoryException from
    // marshalling skips the callback, while the callback's own E propagates unchanged.
    callback.accept(file, marshalBean(beanName, marshaller));
  }

  /**
   * Writes into memory using beanFileEncoding. Flush and close must come before toByteArray, or
   * characters still held by the buffered writer would be missing from the result.
   */
  private byte[] marshalBean(final @NotNull String beanName, final @NotNull MyMarshaller marshaller) {
    final String errMessage = beanFriendlyTypeName + " [" + beanName + "] save error!";
    try {
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final Writer writer = new BufferedWriter(new OutputStreamWriter(out, beanFileEncoding));
      marshaller.marshall(writer);
      writer.flush();
      writer.close();
      return out.toByteArray();
    } catch (IOException | JAXBException | DataBindingException ex) {
      throw new CdXmlBeanRepositoryException(ex, errMessage);
    }
  }

  private String createUniqueXmlFileName(final @NotNull File parentDirectory, final @NotNull String beanName) {
    // The name comes from the bean name and the extension; a numbered suffix is added while a file
    // of that name already exists in the parent directory.
    final String root = CdVFileSystem.toFileName(beanName);
    String name = root + '.' + beanFileExtension;
    int counter = 1;
    // Existence is checked on the real file system, not through vfs. Example: if toFileName gives
    // "sales" with extension "xml", and sales.xml and sales_1.xml already exist, the name becomes
    // sales_2.xml.
    while (new File(parentDirectory, name).exists()) {
      name = root + '_' + counter++ + '.' + beanFileExtension;
    }
    return name;
  }

  /**
   * Lets marshalBean apply the same encoding and error wrapping to any output that is written to a
   * Writer.
   */
  interface MyMarshaller {

    void marshall(final @NotNull Writer writer) throws IOException, JAXBException;
  }
}
