/*
 * Base of every XMLA request message sent as a SOAP envelope. It holds the client uuid, an
 * optional session id and the list of request properties, and derives the catalog, format and
 * execution mode from that list. Subclasses override the default-false is* flags, getKind and the
 * body hook. emitSoapEnvelope writes the envelope in a fixed order: a header carrying the Session,
 * BeginSession or EndSession element, then the body produced by doEmitSoapEnvelopeBody. The
 * session headers depend on the attach* flags and on getSessionId, so these must be set before
 * emitting.
 */
package rallemex.xmla.model.message;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.xmla.model.common.XmlaConstants;
import rallemex.xmla.model.message.property.XmlaCatalogProperty;
import rallemex.xmla.model.message.property.XmlaExecutionModeProperty;
import rallemex.xmla.model.message.property.XmlaFormatProperty;
import rallemex.xmla.model.message.property.XmlaLocaleIdentifierProperty;
import rallemex.xmla.model.types.XmlaExecutionMode;
import rallemex.xmla.model.types.XmlaFormat;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.xml.serialize.OutputFormat;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The raw Java data structure representing the XMLA request.
 */
public abstract class XmlaQuery implements XmlaConstants {

    /**
     * Used both for the stream writer and the serializer's OutputFormat, so the bytes written
     * match the declared encoding.
     */
    public static final String CHARSET_ENCODING = "UTF-8";

    /**
     * Copied unchanged by the copy constructor and shown last in getTrackingInfo.
     */
    private final String clientUUID;

    /**
     * Session id given at construction, or replaced by the copy constructor; getSessionId returns
     * it only when no BeginSession id has been set.
     */
    @Nullable
    private final String sessionId_;

    /**
     * Kept by reference as passed in. The uuid-only constructor stores Collections.emptyList(),
     * which is immutable, so addProperties can only be used on a query built with a modifiable
     * list.
     */
    private final List<XmlaProperty> properties;

    /**
     * The copy constructor resets this to null, so a duplicate falls back to sessionId_.
     */
    @Nullable
    // session id set on a BeginSession message; takes precedence over sessionId_
    private String beginSessionSessionId_;

    // whether a BeginSession header has been explicitly attached
    private boolean beginSessionHeaderAttached;

    // whether an EndSession header has been attached (replaces the Session header)
    private boolean endSessionHeaderAttached;

    /**
     * Starts with no session id and no properties.
     */
    public XmlaQuery(String uuid) {
        this(uuid, null, Collections.<XmlaProperty>emptyList());
    }

    /**
     * The property list is not copied, so later changes made by the caller are seen by this query.
     */
    public XmlaQuery(String uuid
            , @Nullable final String sessionId
            , final List<XmlaProperty> properties) {
        this.clientUUID = uuid;
        this.sessionId_ = sessionId;
        this.beginSessionSessionId_ = null; // default value
        this.properties = properties;
        this.beginSessionHeaderAttached = false;
        this.endSessionHeaderAttached = false;
    }

    /**
     * Copy constructor, to be used via method duplicateForLoadTesting.
     *
     * @param that XmlaQuery to be copied
     */
    protected XmlaQuery(final XmlaQuery that, @Nullable final String newSessionId
            , @Nullable final String newSchemaName) {
        // In both branches the BeginSession id is dropped. The two header flags are not assigned,
        // so the copy starts with both at false.
        this.clientUUID = that.clientUUID;
        if (newSessionId == null) {
            this.sessionId_ = that.sessionId_;
            this.beginSessionSessionId_ = null;
        } else {
            this.sessionId_ = newSessionId;
            this.beginSessionSessionId_ = null;
        }
        // Builds a fresh modifiable list. With newSchemaName "Test", a Catalog property is
        // replaced by a new Catalog of "Test" and every other property is cloned; with
        // newSchemaName null, all properties are cloned, Catalog included.
        this.properties = new ArrayList<XmlaProperty>();
        for (XmlaProperty thatProperty : that.properties) {
            if (thatProperty.getName().equals("Catalog")
                    && newSchemaName != null) {
                this.properties.add(new XmlaCatalogProperty(newSchemaName));
            } else {
                try {
                    this.properties.add(
                            thatProperty.clone());
                } catch (CloneNotSupportedException ex) {
                    // Turns the checked clone failure into an unchecked one, so the constructor
                    // declares no checked exception.
                    throw new RuntimeException(
                            "internal error : unsupported clone method");
                }
            }
        }
    }

    /**
     * Used for load testing. A query will be duplicated for each working thread that will run it.
     */
    public abstract XmlaQuery duplicateForLoadTesting(@Nullable final String newSchemaName
            , @Nullable String mdx
            , @Nullable String schemaFactoryFileName
            , @Nullable String schemaDefinition);

    /**
     * @return the client uuid
     */
    public String getClientUUID() {
        return clientUUID;
    }

    /**
     * For a query of kind MDX with catalog "Sales", simple class name Q and uuid u-1, the result
     * is "MDX (schema:Sales) Q u-1". With no catalog, the text reads "schema:none".
     */
    public String getTrackingInfo() {
        final String t_Kind = getKind().name();
        final String t_schema = getSchema();
        final String t_className = this.getClass().getSimpleName();
        final String t_uuid = getClientUUID();
        return t_Kind + " (" + (t_schema != null ? "schema:" + t_schema : "schema:none") + ") " +
                t_className + " " + t_uuid;
    }

    /**
     * This and the following boolean and nullable getters return false or null here, and
     * subclasses override them to describe what the request does.
     */
    public boolean isSchemaLifeCycle() {
        return false;
    }

    @Nullable
    public String getSchemaLifeCycleName() {
        return null;
    }

    public boolean isUnloadSchema() {
        return false;
    }

    public boolean isLoadSchema() {
        return false;
    }

    public boolean isUnloadPartitions() {
        return false;
    }

    public boolean isLoadPartitions() {
        return false;
    }

    public boolean isLoadMeasureGroup() {
        return false;
    }

    public boolean isFullLoadSchema() {
        return false;
    }

    public boolean isLoadSchemaWithOffline() {
        return false;
    }

    @Nullable
    public String getOfflineSnapshot() {
        return null;
    }

    public boolean isMdxStatement() {
        return false;
    }

    public boolean isDiscover() {
        return false;
    }

    public boolean isApplyPermissions() {
        return false;
    }

    /**
     * Defaults to the Catalog property value, so it is null when no Catalog property exists.
     */
    @Nullable
    public String getSchema() {
        return getCatalog();
    }

    //==================================================
    // Optional sub-queries action
    //==================================================
    @Nullable
    public String getMdxForCancelReport() {
        return null;
    }

    @Nullable
    public String getSchemaFactoryFileName() {
        return null;
    }

    @Nullable
    // if you update this method, update as usual the method duplicateForLoadTesting()
    public String getSchemaDefinition() {
        return null;
    }

    public boolean isSchemaWrite() {
        return false;
    }

    // ==================================================
    // ==================================================
    // Header
    // ==================================================
    // ==================================================

    public boolean isSession() {
        // Depends on isBeginSession and isEndSession, the message kind, not on the attached header
        // flags.
        return this.isBeginSession() || this.isEndSession();
    }

    /**
     * Makes doEmitSoapEnvelopeHeader write a BeginSession element even when this message is not
     * itself a BeginSession.
     */
    public void attachBeginSessionHeader() {
        this.beginSessionHeaderAttached = true;
    }

    public boolean hasBeginSessionHeader() {
        // True when a header was attached or when the subclass reports itself as a BeginSession
        // message.
        return this.beginSessionHeaderAttached || this.isBeginSession();
    }

    protected boolean isBeginSession() {
        return false;
    }

    /**
     * Once set, emitSoapEnvelopeHeader writes EndSession in place of the Session element, but only
     * when a session id is present.
     */
    public void attachEndSessionHeader() {
        this.endSessionHeaderAttached = true;
    }

    public boolean hasEndSessionHeader() {
        return this.endSessionHeaderAttached;
    }

    public boolean isEndSession() {
        return false;
    }

    public XmlaQueryKind getKind() {
        return XmlaQueryKind.OTHER;
    }

    public abstract String getUserFriendlyTypeName();

    /**
     * Should this query be shown in monitoring.
     */
    public boolean isMonitored() {
        return false;
    }

    public abstract String getSoapAction();

    @Nullable
    public String getSessionId() {
        // If the constructor gave "s1" and setSessionIdOnBeginSession later gave "s2", this
        // returns "s2".
        if (beginSessionSessionId_ != null) {
            return beginSessionSessionId_;
        }
        return sessionId_;
    }

    /**
     * A null argument clears the override, so getSessionId goes back to the constructor's id.
     */
    public void setSessionIdOnBeginSession(final String sessionId) {
        this.beginSessionSessionId_ = sessionId;
    }

    /**
     * Appends to the shared list, so the list must be modifiable.
     */
    protected void addProperties(final XmlaCatalogProperty prop) {
        this.properties.add(prop);
    }

    public List<XmlaProperty> getProperties() {
        return properties;
    }

    @Nullable
    public String getCatalog() {
        // The first property named Catalog wins, and its XMLA string form is returned.
        for (XmlaProperty xmlaProperty : this.getProperties()) {
            if (xmlaProperty.getName().equals("Catalog")) {
                return xmlaProperty.toXmlaString();
            }
        }
        return null;
    }

    @Nullable
    private XmlaFormatProperty getFormatProperty() {
        // The first XmlaFormatProperty in the list wins; only getActualFormat uses this.
        for (XmlaProperty xmlaProperty : this.getProperties()) {
            if (xmlaProperty instanceof XmlaFormatProperty) {
                return (XmlaFormatProperty) xmlaProperty;
            }
        }
        return null;
    }

    @Nullable
    public XmlaLocaleIdentifierProperty getLocaleIdentifierProperty() {
        for (XmlaProperty property : properties) {
            if (property instanceof XmlaLocaleIdentifierProperty) {
                return (XmlaLocaleIdentifierProperty) property;
            }
        }
        return null;
    }

    /**
     * If FORMAT_NATIVE is asked, the format from {@link #getActualFormatForNative()} is used.
     */
    public XmlaFormat getActualFormat() {
        // Passing null makes a missing or Native format resolve through the subclass's
        // getActualFormatForNative.
        return getActualFormat(null);
    }

    /**
     * @param nativeFormat the FORMAT to be used for FORMAT_NATIVE
     */
    public XmlaFormat getActualFormat(@Nullable final XmlaFormat nativeFormat) {
        // A missing Format property is treated like Native. A Native or missing format gives
        // nativeFormat when one is given, otherwise the subclass default, and any other explicit
        // format is returned unchanged.
        final XmlaFormatProperty formatProperty = this.getFormatProperty();
        final XmlaFormat value = formatProperty != null ? formatProperty.getValue() : null;
        if (value == null || value == XmlaFormat.Native) {
            if (nativeFormat == null) {
                return this.getActualFormatForNative();
            }
            return nativeFormat;
        } else {
            return value;
        }
    }

    protected abstract XmlaFormat getActualFormatForNative();


    /**
     * Only the first ExecutionMode property is checked. The result is true only if its value is
     * Prepare, and false when no such property exists.
     */
    public boolean isExecutionModePrepare() {
        for (XmlaProperty xmlaProperty : this.getProperties()) {
            if (xmlaProperty instanceof XmlaExecutionModeProperty) {
                XmlaExecutionModeProperty executionModeProperty = (XmlaExecutionModeProperty) xmlaProperty;
                final XmlaExecutionMode executionMode = executionModeProperty.getValue();
                return executionMode == XmlaExecutionMode.Prepare;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Serializes this SOAP Envelope instance to the given stream.
     */
    public void emitSoapEnvelope(final CdXmlaCaller caller, final OutputStream out) {
        // An UnsupportedEncodingException from the writer and any SAXException while writing are
        // both rethrown below as CdRuntimeException.
        try {
            final BufferedWriter t_writer = new BufferedWriter(
                    new OutputStreamWriter(out, CHARSET_ENCODING));
            // PrintWriter for the moment (perhaps we could also get a
            // BufferedStream here)
            final PrintWriter printWriter = new PrintWriter(t_writer);
            final OutputFormat of = new OutputFormat("xml", CHARSET_ENCODING, false);
            // Leaves out the XML declaration so the output begins directly with soap:Envelope.
            of.setOmitXMLDeclaration(true);
            // disable the linebreaks.
            // If we would not set this value to 0 we would get
            // "CR"s
            // in the value.
            of.setLineWidth(0);
            // The serializer gets both the raw stream and the UTF-8 writer wrapped around it.
            final XmlaSerializer serializer = new XmlaSerializer(caller, out, printWriter, of);
            serializer.startDocument();
            final AttributesImpl envelopeAttrs = new AttributesImpl();
            envelopeAttrs
                    .addAttribute(null, null, "xmlns:soap", "string", "http://schemas.xmlsoap.org/soap/envelope/");
            serializer.startElement(null, null, "soap:Envelope", envelopeAttrs);

            // Header before body, as SOAP requires inside the envelope.
            emitSoapEnvelopeHeader(serializer);
            emitSoapEnvelopeBody(serializer);

            serializer.endElement(null, null, "soap:Envelope");

            serializer.endDocument();
        } catch (SAXException | UnsupportedEncodingException ex) {
            throw new CdRuntimeException(ex, "SOAP request error");
        }
    }

    /**
     * @param serializer XMLSerializer.
     * @throws SAXException SAX error.
     */
    protected void emitSoapEnvelopeHeader(final XmlaSerializer serializer
    ) throws SAXException {
        serializer.startElement(null, null, "soap:Header", null);
        // When an EndSession header is attached, the session id goes on the EndSession element in
        // doEmitSoapEnvelopeHeader instead, so only one of the two is written. With no session id,
        // neither is written.
        if (!this.hasEndSessionHeader() && this.getSessionId() != null) {
            final AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute(null, null, "SessionId", "string", getSessionId());
            attrs.addAttribute(null, null, "xmlns", "string", "urn:schemas-microsoft-com:xml-analysis");
            doEmitSoapSessionElement(serializer, attrs);
        }

        // Subclass hook, written after any Session element and inside soap:Header.
        doEmitSoapEnvelopeHeader(serializer);
        serializer.endElement(null, null, "soap:Header");
    }

    /**
     * @param serializer XMLSerializer.
     * @param attrs      attrs.
     * @throws SAXException SAX error.
     */
    protected void doEmitSoapSessionElement(
            final XmlaSerializer serializer
            , final AttributesImpl attrs
    ) throws SAXException {
        // Writes an empty Session element whose only content is its attributes; overridable.
        serializer.startElement(null, null, "Session", attrs);
        // XML Element Session empty
        serializer.endElement(null, null, "Session");
    }

    /**
     * @param serializer XMLSerializer.
     * @throws SAXException SAX error.
     */
    protected void doEmitSoapEnvelopeHeader(
            final XmlaSerializer serializer
    ) throws SAXException {
        // BeginSession carries no SessionId attribute, because the session id is not known until
        // the server replies.
        if (this.hasBeginSessionHeader()) {
            final AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute(null, null, "xmlns", "string", "urn:schemas-microsoft-com:xml-analysis");
            serializer.startElement(null, null, "BeginSession", attrs);
            // XML Element BeginSession empty
            serializer.endElement(null, null, "BeginSession");
        }
        // An attached EndSession header is dropped silently when getSessionId is null.
        if (this.hasEndSessionHeader() && this.getSessionId() != null) {
            final AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute(null, null, "SessionId", "string", getSessionId());
            attrs.addAttribute(null, null, "xmlns", "string", "urn:schemas-microsoft-com:xml-analysis");
            serializer.startElement(null, null, "EndSession", attrs);
            // XML Element EndSession empty
            serializer.endElement(null, null, "EndSession");
        }
    }

    /**
     * @param serializer XMLSerializer.
     * @throws SAXException SAX error.
     */
    protected final void emitSoapEnvelopeBody(
            final XmlaSerializer serializer
    ) throws SAXException {
        // Final so every body stays wrapped in soap:Body; subclasses change only
        // doEmitSoapEnvelopeBody.
        serializer.startElement(null, null, "soap:Body", null);
        doEmitSoapEnvelopeBody(serializer);
        serializer.endElement(null, null, "soap:Body");
    }

    /**
     * Emits the body content; empty by default.
     *
     * @param serializer XMLSerializer.
     * @throws SAXException SAX error.
     */
    protected void doEmitSoapEnvelopeBody(
            final XmlaSerializer serializer
    ) throws SAXException {

    }

    /**
     * @param serializer XMLSerializer.
     * @throws SAXException SAX error.
     */
    protected void doEmitSoapProperties(
            final XmlaSerializer serializer
    ) throws SAXException {
        // Properties is always written. PropertyList appears only when the list is non-empty, with
        // one element per property named by getName and holding toXmlaString; an empty list gives
        // a bare Properties element.
        serializer.startElement(null, null, "Properties", null);
        if (!properties.isEmpty()) {
            serializer.startElement(null, null, "PropertyList", null);
            for (XmlaProperty property : properties) {
                serializer.addElement(property.getName(), property.toXmlaString());
            }
            serializer.endElement(null, null, "PropertyList");
        }
        serializer.endElement(null, null, "Properties");
    }

    // no-op by default
    public void fixMissingCatalog(Supplier<String> firstAuthorizedSchemaName) {

    }
}
