package rallemex.iccube.olap.component.schemas;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the name, group, description and load-on-startup flag of a schema factory file without
 * unmarshalling the whole schema definition. Both factory kinds are read:
 * <ul>
 * <li>schemaFactory: the attributes of its schemaDefinition element (the older loadOnStartup child
 * element is read when the attribute is missing; a flag found nowhere is false);</li>
 * <li>cubeBasedSchemaFactory: its schemaName, schemaDescription, schemaGroup and loadOnStartup
 * child elements (a missing flag is true).</li>
 * </ul>
 * The revision number is not held in the file: it is -1.
 */
public abstract class OlapSchemaFactoryInfoParser {

    private static final XMLInputFactory FACTORY = createFactory();

    private static XMLInputFactory createFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // DTDs and external entities are not processed, so a factory file cannot pull in other
        // files.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    public static OlapSchemaFactoryInfo parse(File file) throws OlapSchemaFactoryInfoError {
        // Closing the reader does not close the stream; try-with-resources closes it.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            XMLStreamReader reader = FACTORY.createXMLStreamReader(in);
            try {
                return parse(file, reader);
            } finally {
                reader.close();
            }
        } catch (IOException | XMLStreamException | RuntimeException ex) {
            // Any failure, including runtime errors from the reader, comes out as
            // OlapSchemaFactoryInfoError.
            throw new OlapSchemaFactoryInfoError(ex);
        }
    }

    private static OlapSchemaFactoryInfo parse(File file, XMLStreamReader reader) throws XMLStreamException {
        // This skips whitespace and comments up to the root element. Other text before the root
        // throws.
        reader.nextTag();
        String root = reader.getLocalName();
        if ("schemaFactory".equals(root)) {
            return parseSchemaFactory(file, reader);
        }
        if ("cubeBasedSchemaFactory".equals(root)) {
            return parseCubeBasedSchemaFactory(file, reader);
        }
        // Any other root element is refused.
        throw new XMLStreamException("unexpected schema factory element [" + root + "]");
    }

    private static OlapSchemaFactoryInfo parseSchemaFactory(File file, XMLStreamReader reader) throws XMLStreamException {
        // moves to the schemaDefinition element, a direct child of the root
        int depth = 1;
        while (depth > 0) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                if (depth == 1 && "schemaDefinition".equals(reader.getLocalName())) {
                    String name = reader.getAttributeValue(null, "name");
                    String description = reader.getAttributeValue(null, "description");
                    String group = reader.getAttributeValue(null, "group");
                    String loadOnStartup = reader.getAttributeValue(null, "loadOnStartup");
                    // The attribute takes precedence over the child element.
                    if (loadOnStartup == null) {
                        loadOnStartup = readChildElementText(reader, "loadOnStartup");
                    }
                    // The rest of the file is not read. Boolean.parseBoolean accepts only "true",
                    // ignoring case, so "yes" or "1" reads as false.
                    return create(file, name, description, group, loadOnStartup != null && Boolean.parseBoolean(loadOnStartup.trim()));
                }
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
        // The root ended without a schemaDefinition child.
        throw new XMLStreamException("missing schema definition");
    }

    private static OlapSchemaFactoryInfo parseCubeBasedSchemaFactory(File file, XMLStreamReader reader) throws XMLStreamException {
        String name = null;
        String description = null;
        String group = null;
        String loadOnStartup = null;
        int depth = 1;
        while (depth > 0) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                String element = reader.getLocalName();
                if (depth == 1 && "schemaName".equals(element)) {
                    // A repeated element overwrites the earlier value. getElementText throws if
                    // the element holds child elements.
                    name = reader.getElementText();
                } else if (depth == 1 && "schemaDescription".equals(element)) {
                    description = reader.getElementText();
                } else if (depth == 1 && "schemaGroup".equals(element)) {
                    group = reader.getElementText();
                } else if (depth == 1 && "loadOnStartup".equals(element)) {
                    loadOnStartup = reader.getElementText();
                } else {
                    // getElementText above ends on the end of the element: only the other ones
                    // go one level down
                    depth++;
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
        // Unlike schemaFactory, a missing flag means true here; only a present value other than
        // "true" gives false.
        return create(file, name, description, group, loadOnStartup == null || Boolean.parseBoolean(loadOnStartup.trim()));
    }

    private static OlapSchemaFactoryInfo create(File file, @Nullable String name, @Nullable String description, @Nullable String group, boolean loadOnStartup) throws XMLStreamException {
        // An empty schemaName element gives "", which passes this check; only a missing name
        // fails.
        if (name == null) {
            throw new XMLStreamException("missing schema name");
        }
        // -1 because the file holds no revision number.
        return new OlapSchemaFactoryInfo(file, -1, name, group, description, loadOnStartup);
    }

    /**
     * The text of the first direct child element with the given name of the current element, or
     * null when there is none.
     */
    @Nullable
    private static String readChildElementText(XMLStreamReader reader, String childName) throws XMLStreamException {
        // Depth 1 is the current element. The loop ends at its end tag, so the result is null
        // without reading past it.
        int depth = 1;
        while (depth > 0) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                if (depth == 1 && childName.equals(reader.getLocalName())) {
                    // Only a direct child is matched; one nested deeper is skipped.
                    return reader.getElementText();
                }
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
        return null;
    }
}
