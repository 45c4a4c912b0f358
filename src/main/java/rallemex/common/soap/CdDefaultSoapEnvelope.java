package rallemex.common.soap;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XML11Serializer;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class CdDefaultSoapEnvelope<T> extends CdSoapEnvelope<T> {
    /**
     * The factory is SOAP 1.1 only. It is built once and shared by every envelope.
     */
    private final static MessageFactory SOAP_MESSAGE_FACTORY;

    static {
	try {
	    SOAP_MESSAGE_FACTORY = MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
	}
	catch (SOAPException ex) {
	    // An unchecked failure here makes class initialisation fail, so every later use of the
	    // class also fails.
	    throw new CdRuntimeException(ex, "SOAP message factory error!");
	}
    }

    /**
     * Set only by the byte-array constructors. When it is null, pretty printing is unavailable.
     */
    @Nullable
    private final byte[] payload;
    @Nullable
    private final T      options;
    private final SOAPMessage message;

    /**
     * SOAP message constructor
     *
     * @param message SOAP message
     * @throws IOException   exception
     * @throws SOAPException exception
     */
    public CdDefaultSoapEnvelope(byte[] message) throws IOException, SOAPException {
	this(message, null);
    }

    /**
     * SOAP message constructor with options
     *
     * @param message SOAP message
     * @param options options or null
     * @throws IOException   exception
     * @throws SOAPException exception
     */
    public CdDefaultSoapEnvelope(byte[] message, @Nullable T options) throws IOException, SOAPException {
	// The array is stored without copying, so later changes by the caller show up in the pretty
	// print.
	payload      = message;
	this.options = options;

	// Parsing happens here, so malformed SOAP fails at construction.
	this.message = SOAP_MESSAGE_FACTORY.createMessage(new MimeHeaders(), new ByteArrayInputStream(message));
    }

    /**
     * Constructor
     *
     * @param payload input stream
     * @throws IOException   exception
     * @throws SOAPException exception
     */
    public CdDefaultSoapEnvelope(InputStream payload) throws IOException, SOAPException {
	// The raw bytes are not kept, so toPrettyPrintString returns a placeholder for envelopes built
	// from a stream.
	this.payload = null;
	options      = null;

	message = SOAP_MESSAGE_FACTORY.createMessage(new MimeHeaders(), payload);
    }

    /**
     * Is backend error
     *
     * @return boolean
     */
    @Override
    public boolean isFault() throws SOAPException {
	return message.getSOAPBody().getFault() != null;
    }

    /**
     * Get fault
     *
     * @return fault
     */
    @Override
    public SOAPFault getFault() throws SOAPException {
	// Callers should check isFault first, because a missing fault throws instead of returning
	// null.
	SOAPFault fault = message.getSOAPBody().getFault();

	if (fault == null) {
	    throw new CdProgrammingException("Missing SOAP fault!");
	}

	return fault;
    }

    /**
     * Get options
     *
     * @return options or null
     */
    @Override
    @Nullable
    public T getOptions() {
	return options;
    }

    /**
     * Get SOAP message
     *
     * @return SOAP message
     */
    @Override
    public SOAPMessage getMessage() {
	return message;
    }

    /**
     * Get SOAP message string
     *
     * @return SOAP message
     */
    @Override
    public String toPrettyPrintString() {
	// Returns a placeholder rather than throwing.
	if (payload == null) {
	    return "payload-not-available";
	}

	try {
	    CharArrayWriter  writer     = new CharArrayWriter();
	    // The third argument turns on indenting.
	    OutputFormat     format     = new OutputFormat("xml", "UTF-8", true);
	    XML11Serializer  serializer = null;
	    XMLReader        saxReader;

	    format.setOmitXMLDeclaration(true);
	    // A line width of 0 turns off line wrapping.
	    format.setLineWidth(0);

	    serializer = new XML11Serializer(writer, format);

	    saxReader = XMLReaderFactory.createXMLReader();
	    // do not resolve external entities
	    saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    saxReader.setContentHandler(serializer);
	    // Re-parses the original bytes rather than serialising message, so changes made to message
	    // afterwards do not appear.
	    saxReader.parse(new InputSource(new ByteArrayInputStream(payload)));

	    return writer.toString();
	}
	catch (Exception ex) {
	    // Any parser or serialiser failure surfaces unchecked.
	    throw new CdRuntimeException(ex, "Pretty print error!");
	}
    }

    /**
     * SOAP message string representation
     *
     * @return SOAP message
     */
    @Override
    public String toString() {
	if (payload == null) {
	    // Envelopes built from a stream fall back to the default Object form here, not to the
	    // placeholder.
	    return super.toString();
	}
	else {
	    return toPrettyPrintString();
	}
    }
}
