/*
 * Extends the Xerces XML 1.1 serializer with helpers for writing XMLA responses: plain text
 * elements, schema element declarations built from name, type and cardinality attributes, and
 * switching mid-document to raw text or byte output. The raw paths first call content() and flush
 * the serializer's printer, so pending markup reaches the output before anything written directly.
 */
package rallemex.xmla.model.message;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.xmla.model.annotation.XmlaAnCardinality;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XML11Serializer;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlaSerializer extends XML11Serializer
{
	private final CdXmlaCaller caller;
	/**
	 * May be null; only asOutputStream needs it.
	 */
	@Nullable
	private final OutputStream out;
	/**
	 * The same writer is passed to the superclass, so writing to it directly keeps output in order
	 * only after the printer is flushed.
	 */
	private final PrintWriter writer;

	public XmlaSerializer( final CdXmlaCaller caller, @Nullable final OutputStream out, final PrintWriter writer, final OutputFormat format )
	{
		super( writer, format );

		this.caller = caller;
		this.out = out;
		this.writer = writer;
	}

	public static String toXsdString( final CdXmlaSchemaType type )
	{
		// GUID and XML types are written by name alone; every other type gets the xsd: prefix, so
		// a serializing name of string becomes xsd:string.
		if( type == CdXmlaSchemaType.DBTYPE_GUID )
		{
			return type.getSerializingName();
		}
		else if( type == CdXmlaSchemaType.DBTYPE_XML )
		{
			return type.getSerializingName();
		}
		return "xsd:" + type.getSerializingName();
	}

	public CdXmlaCaller getXmlaCaller()
	{
		return this.caller;
	}

	public void addElement( final String element, final String content ) throws SAXException
	{
		// No namespace and no attributes; the content goes through characters(), so the serializer
		// escapes it.
		this.startElement( null, null, element, null );
		final char[] xvalue = content.toCharArray();
		this.characters( xvalue, 0, xvalue.length );
		this.endElement( null, null, element );
	}

	public void addXmlaSchemaElement( final String element, final String name, @Nullable final CdXmlaSchemaType type ) throws SAXException
	{
		this.addXmlaSchemaElement( element, name, type, null, false );
	}

	public void addXmlaSchemaElement( final String element, final String name, @Nullable final CdXmlaSchemaType type, @Nullable final XmlaAnCardinality cardinality, final boolean includeSqlField )
			throws SAXException
	{
		final AttributesImpl attrs = new AttributesImpl();

		if( includeSqlField )
		{
			attrs.addAttribute( null, null, "sql:field", "string", name );
		}
		attrs.addAttribute( null, null, "name", "string", name );

		// A null or variant type omits the type attribute altogether.
		if( type != null && !type.equals( CdXmlaSchemaType.DBTYPE_VARIANT ) )
		{
			attrs.addAttribute( null, null, "type", "string", toXsdString( type ) );
		}

		// ZERO_OR_ONE adds minOccurs 0, and UNBOUND adds minOccurs 0 with maxOccurs unbounded; any
		// other or null cardinality leaves the schema defaults.
		if( cardinality == XmlaAnCardinality.ZERO_OR_ONE )
		{
			attrs.addAttribute( null, null, "minOccurs", "string", "0" );
		}

		if( cardinality == XmlaAnCardinality.UNBOUND )
		{
			attrs.addAttribute( null, null, "minOccurs", "string", "0" );
			attrs.addAttribute( null, null, "maxOccurs", "string", "unbounded" );
		}

		// A start tag followed at once by its end tag gives an empty declaration element.
		this.startElement( null, null, element, attrs );
		this.endElement( null, null, element );
	}

	public void addRawXml( final String xml ) throws IOException
	{
		// Closes any pending start tag, so the raw XML lands inside element content rather than in
		// the tag.
		this.content();
		this._printer.flush();

		this.writer.println( xml );
		this.writer.flush();
	}

	public OutputStream asOutputStream() throws IOException
	{
		if( this.out == null )
		{
			throw new RuntimeException( "internal error : inconsistent usage of XMLA serializer output stream" );
		}

		this.content();
		this._printer.flush();

		return this.out;
	}
}
