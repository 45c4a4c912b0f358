/*
 * JAXB helpers that cache one Marshaller or Unmarshaller for each ordered class array, in
 * concurrent maps keyed by ContextKey. The unmarshall and marshall entry points fetch the cached
 * instance and lock it for the call, because each instance is shared across threads. Every
 * instance built here gets one shared listener object for its direction, and the add methods add
 * listeners to that object. The file-based overloads decode the file with the given charset, can
 * substitute variables first, and record the source file on results that are CdXmlSerializable.
 * Tag-name escaping and namespace-alias lookup are separate DOM and string helpers.
 */
package rallemex.common.xml;

import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.utils.CdIoUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.dom.DOMSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.core.util.IOUtils;
import org.apache.xerces.util.XMLChar;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class CdXmlUtils
{
    /**
     * Entries are created on first use by setupJAXBUnmarshaller or overwritten by
     * resetJAXBUnmarshaller.
     */
    private static final ConcurrentHashMap<ContextKey, Unmarshaller> unmarshallers = new ConcurrentHashMap<>();
    /**
     * The same object is set as the listener on every unmarshaller built here.
     */
    private final static CdXmlUnmarshallerListeners unmarshallerListeners = new CdXmlUnmarshallerListeners();
    /**
     * Entries are created on first use by setupJAXBMarshaller or overwritten by
     * resetJAXBMarshaller.
     */
    private final static ConcurrentHashMap<ContextKey, Marshaller> marshallers = new ConcurrentHashMap<>();
    private final static CdXmlMarshallerListeners marshallerListeners = new CdXmlMarshallerListeners();

    /**
     * Retrieve JABX message from object (or inner object).
     *
     * @param ex JABX exception.
     * @return the message found
     */
    public static String getJAXBMessage(JAXBException ex)
    {
        Throwable linkedException = ex.getLinkedException();
        // A linked exception usually carries the parser's detail, so its message is preferred and
        // prefixed with "XML error : ".
        String message = linkedException == null ? ex.getMessage() : "XML error : " + linkedException.getMessage();
        return message;
    }

    /**
     * Each char that XMLChar.isName rejects becomes "_x", then its uppercase hex padded to four
     * digits, then "_". For example, a space (0x20) becomes "_x0020_". isName tests name
     * characters, not name-start characters, so a leading digit is kept as is.
     */
    public static String escapeForTagName(String value)
    {
        StringBuffer sb = new StringBuffer();
        for (int idx = 0; idx < value.length(); ++idx)
        {
            int ch = value.charAt(idx);
            if (!XMLChar.isName(ch))
            {
                String hex = Integer.toHexString(ch).toUpperCase();
                sb.append("_x");
                // Pads to four hex digits: "20" gets two zeros. A char is at most 0xFFFF, so hex
                // never exceeds four digits.
                for (int tt = 0; tt < 4 - hex.length(); ++tt)
                    sb.append("0");
                sb.append(hex);
                sb.append("_");
            } else
                sb.append((char) ch);
        }
        return sb.toString();
    }

    /**
     * Returns the local name of the first attribute whose value equals the namespace. For example,
     * xmlns:foo="urn:x" gives "foo" for "urn:x". Every attribute is compared, not only namespace
     * declarations. If none match, a CdRuntimeException is thrown.
     */
    public static String getNamespaceAlias(String namespace, Node element)
    {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); ++i)
        {
            Node attribute = attributes.item(i);
            if (attribute.getNodeValue()
                    .equals(namespace))
                return attribute.getLocalName();
        }
        throw new CdRuntimeException("Namespace doesn't supported");
    }

    /**
     * Conveniency method for {@link #unmarshall(File, Reader, Class...)}.
     * If variables present in XML, read and substituted it.
     */
    public static <T> T unmarshall(boolean substVars, String charset, File xmlFile, Class... classes) throws JAXBException, IOException
    {
        InputStream in = CdIoUtils.createInputStreamBOM(xmlFile, charset);
        Reader reader = new BufferedReader(new InputStreamReader(in, charset));
        // With substitution, the whole file is read into a string and passed through
        // CdConfigurationUtils.substVars. The result is parsed from memory, and xmlFile is still
        // passed so the result records its source.
        if (substVars)
        {
            try
            {
                String conf = IOUtils.toString(reader);
                String confS = CdConfigurationUtils.substVars(conf);
                T bean = unmarshall(xmlFile, new StringReader(confS), classes);
                return bean;
            } finally
            {
                // The reader is closed in both branches, even when reading, substitution or
                // parsing throws.
                CdIoUtils.closeQuietly(reader);
            }
        }
        // The reader is closed once parsing ends.
        try
        {
            T bean = unmarshall(xmlFile, reader, classes);
            return bean;
        } finally
        {
            CdIoUtils.closeQuietly(reader);
        }
    }

    /**
     * Same path as the substVars overload with substitution turned off.
     */
    public static <T> T unmarshall(String charset, File xmlFile, Class... classes) throws JAXBException, IOException
    {
        InputStream in = CdIoUtils.createInputStreamBOM(xmlFile, charset);
        Reader reader = new BufferedReader(new InputStreamReader(in, charset));
        try
        {
            return unmarshall(xmlFile, reader, classes);
        } finally
        {
            CdIoUtils.closeQuietly(reader);
        }
    }

    /**
     * Unmarshall XML using specified (JAXB) classes.
     *
     * @param xmlFile XML file.
     * @param xml     XML text.
     * @param classes JAXB classes
     * @return the new object
     */
    public static <T> T unmarshall(@Nullable File xmlFile, Reader xml, Class... classes) throws JAXBException
    {
        // Declared outside the try so the finally block can see it. If unmarshalling throws, it
        // stays null and no file is recorded.
        T item = null;
        try
        {
            Unmarshaller unmarshaller = setupJAXBUnmarshaller(classes);
            // JAXB unmarshallers are not thread-safe and this one is shared through the cache, so
            // concurrent callers with the same class array run one at a time.
            synchronized (unmarshaller)
            {
                // The cast is unchecked. A result of the wrong type fails with ClassCastException
                // where the caller assigns it.
                item = (T) unmarshaller.unmarshal(xml);
                return item;
            }
        } finally
        {
            // Only CdXmlSerializable results get their source file set, and only when a file was
            // given.
            if (item != null && xmlFile != null && item instanceof CdXmlSerializable)
                ((CdXmlSerializable) item).setXmlFile(xmlFile);
        }
    }

    @Nullable
    public static <T> T unmarshall(@Nullable String xml, Class... classes) throws JAXBException
    {
        // Null or empty text returns null before any JAXB context is built.
        if (StringUtils.isEmpty(xml))
            return null;

        Unmarshaller unmarshaller = setupJAXBUnmarshaller(classes);
        synchronized (unmarshaller)
        {
            T item = (T) unmarshaller.unmarshal(new StringReader(xml));
            return item;
        }
    }

    @Nullable
    public static <T> T unmarshall(@Nullable Node xml, Class<T> clazz) throws JAXBException
    {
        if (xml == null)
            return null;

        // The cache key is the one-element array {clazz}, so this shares its entry with the
        // varargs overloads called with that single class.
        Unmarshaller unmarshaller = setupJAXBUnmarshaller(clazz);
        synchronized (unmarshaller)
        {
            // Unmarshalling against a declared type yields a JAXBElement, so the root element need
            // not be mapped as a root element of clazz.
            JAXBElement<T> element = unmarshaller.unmarshal(new DOMSource(xml), clazz);
            T item = element.getValue();
            return item;
        }
    }

    public static <T> void marshall(Writer writer, T item, Class... classes) throws JAXBException
    {
        Marshaller marshaller = setupJAXBMarshaller(classes);
        // Locked for the same reason as the unmarshallers: marshallers are not thread-safe and the
        // cached one is shared.
        synchronized (marshaller)
        {
            marshaller.marshal(item, writer);
        }
    }

    public static void addUnmarshallerListener(Unmarshaller.Listener listener)
    {
        unmarshallerListeners.add(listener);
    }

    public static void addMarshallerListener(Marshaller.Listener listener)
    {
        marshallerListeners.add(listener);
    }

    /**
     * Unlike setupJAXBMarshaller, this always builds a fresh context and overwrites any cached
     * entry. On failure the error is logged and rethrown, and the cache is left unchanged.
     */
    public static void resetJAXBMarshaller(Class... classes) throws JAXBException
    {
        try
        {
            ContextKey key = new ContextKey(classes);
            JAXBContext context = JAXBContext.newInstance(classes);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setListener(marshallerListeners);
            marshallers.put(key, marshaller);
        } catch (JAXBException ex)
        {
            final Logger GENERAL = Logger.getLogger("icCube.general");
            GENERAL.error("[XML] JAXB (marshall) errors : " + ex);
            GENERAL.error("[XML] JAXB (marshall) error", ex);
            throw ex;
        }
    }

    public static Marshaller setupJAXBMarshaller(Class... classes) throws JAXBException
    {
        ContextKey key = new ContextKey(classes);
        try
        {
            // The lambda cannot throw a checked JAXBException, so it wraps it in a
            // RuntimeException that the catch below unwraps. When the lambda throws,
            // computeIfAbsent stores nothing, so the next call tries again.
            return marshallers.computeIfAbsent(key, k ->
            {
                try
                {
                    JAXBContext context = JAXBContext.newInstance(classes);
                    Marshaller marshaller = context.createMarshaller();
                    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                    marshaller.setListener(marshallerListeners);
                    return marshaller;
                } catch (JAXBException e)
                {
                    throw new RuntimeException(e);
                }
            });
        } catch (RuntimeException ex)
        {
            // Restores the original checked exception. Other runtime failures propagate unchanged.
            Throwable cause = ex.getCause();
            if (cause instanceof JAXBException)
                throw (JAXBException) cause;
            throw ex;
        }
    }

    /**
     * Rebuilds and overwrites the cached unmarshaller for these classes, logging and rethrowing
     * any failure.
     */
    public static void resetJAXBUnmarshaller(Class... classes) throws JAXBException
    {
        try
        {
            ContextKey key = new ContextKey(classes);
            JAXBContext context = JAXBContext.newInstance(classes);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            unmarshaller.setEventHandler(event -> false); // return false: stops unmarshalling on first error
            unmarshaller.setListener(unmarshallerListeners);
            unmarshallers.put(key, unmarshaller);
        } catch (JAXBException ex)
        {
            final Logger GENERAL = Logger.getLogger("icCube.general");
            GENERAL.error("[XML] JAXB (unmarshall) errors : " + ex);
            GENERAL.error("[XML] JAXB (unmarshall) error", ex);
            throw ex;
        }
    }

    public static Unmarshaller setupJAXBUnmarshaller(Class... classes) throws JAXBException
    {
        ContextKey key = new ContextKey(classes);
        try
        {
            // Same once-per-key construction as setupJAXBMarshaller, except that failures are
            // logged inside the lambda before being wrapped.
            return unmarshallers.computeIfAbsent(key, k ->
            {
                try
                {
                    JAXBContext context = JAXBContext.newInstance(classes);
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    unmarshaller.setEventHandler(event -> false); // return false: stops unmarshalling on first error
                    unmarshaller.setListener(unmarshallerListeners);
                    return unmarshaller;
                } catch (JAXBException e)
                {
                    final Logger GENERAL = Logger.getLogger("icCube.general");
                    GENERAL.error("[XML] JAXB errors : " + e);
                    GENERAL.error("[XML] JAXB error", e);
                    throw new RuntimeException(e);
                }
            });
        } catch (RuntimeException ex)
        {
            Throwable cause = ex.getCause();
            if (cause instanceof JAXBException)
                throw (JAXBException) cause;
            throw ex;
        }
    }

    /**
     * Compares by array content and order, so {A, B} and {B, A} are separate entries, each with
     * its own JAXBContext. The array is stored as given.
     */
    private static class ContextKey
    {
        private final Class[] classes;

        public ContextKey(Class[] classes)
        {
            this.classes = classes;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ContextKey that = (ContextKey) o;
            return Arrays.equals(this.classes, that.classes);
        }

        @Override
        public int hashCode()
        {
            return Arrays.hashCode(this.classes);
        }
    }
}
