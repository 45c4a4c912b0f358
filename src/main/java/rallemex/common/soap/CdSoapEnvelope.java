package rallemex.common.soap;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPMessage;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * T is the type of the caller-supplied options carried with a message.
 */
public abstract class CdSoapEnvelope<T> {
    /**
     * Is backend error
     *
     * @return boolean
     */
    public abstract boolean isFault() throws SOAPException;

    /**
     * Get fault
     *
     * @return fault
     */
    public abstract SOAPFault getFault() throws SOAPException;

    /**
     * Get options
     *
     * @return options or null
     */
    @Nullable
    public abstract T getOptions();

    /**
     * Get SOAP message
     *
     * @return SOAP message
     */
    public abstract SOAPMessage getMessage();

    /**
     * Get SOAP message string
     *
     * @return SOAP message
     */
    public abstract String toPrettyPrintString();

    /**
     * Get message encoding
     *
     * @param soap SOAP message
     * @return StandardCharsets.UTF_8
     */
    public static Charset extractEncoding(byte[] soap) {
	// Always UTF-8. The bytes, including any XML declaration, are never inspected, and null is
	// accepted.
	return StandardCharsets.UTF_8;
    }
}
