/*
 * Routes an incoming XMLA SOAP envelope to the parser for its message kind, and gives concrete
 * parsers shared DOM helpers for reading property, restriction and parameter lists.
 * parseSoapEnvelope first scans the header elements. A BeginSession or EndSession header is
 * parsed, then the body is checked for a Discover or Execute that takes the session header as a
 * flag. A BeginGetSessionToken header short-circuits to its own parser. With no such header, the
 * first of Authenticate, Discover or Execute found in the body picks the parser; if none is found,
 * it logs the envelope and throws. getSessionId reads a SessionId attribute independently of this
 * routing.
 */
package rallemex.xmla.model.message;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.soap.CdSoapEnvelope;
import rallemex.common.utils.CdStringUtils;
import rallemex.xmla.model.message.authenticate.XmlaAuthenticateQueryParser;
import rallemex.xmla.model.message.discover.XmlaDiscoverQuery;
import rallemex.xmla.model.message.discover.XmlaDiscoverQueryParser;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.model.message.execute.XmlaExecuteQueryParser;
import rallemex.xmla.model.message.execute.XmlaStatementCommandQuery;
import rallemex.xmla.model.message.session.XmlaBeginGetSessionTokenQueryParser;
import rallemex.xmla.model.message.session.XmlaBeginSessionQuery;
import rallemex.xmla.model.message.session.XmlaBeginSessionQueryParser;
import rallemex.xmla.model.message.session.XmlaEndSessionQuery;
import rallemex.xmla.model.message.session.XmlaEndSessionQueryParser;

import jakarta.xml.soap.Name;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPHeaderElement;
import jakarta.xml.soap.SOAPMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XmlaQueryParser
{
	/**
	 * Shared static logger; the dispatcher logs the full envelope text here when it rejects a
	 * message.
	 */
	public static final Logger LOGGER = Logger.getLogger( "icCube.xmla.request" );

	protected XmlaQueryParser()
	{
		super();
	}

	/**
	 * Subclasses turn the whole envelope into one query object; the request id is passed through
	 * unchanged.
	 */
	public abstract XmlaQuery parse( final String requestUuid, final CdSoapEnvelope soapEnvelope ) throws SOAPException;

	public static XmlaQuery parseSoapEnvelope( final String requestUuid, final CdSoapEnvelope soapEnvelope ) throws SOAPException
	{
		final SOAPMessage soapMessage = soapEnvelope.getMessage();
		final SOAPHeader header = soapMessage.getSOAPHeader();

		if( header != null )
		{
			// Only the first recognised header decides the result, because each matching branch
			// returns; headers with other local names are skipped.
			final Iterator headerElements = header.examineAllHeaderElements();
			while( headerElements.hasNext() )
			{
				final SOAPHeaderElement headerElement = (SOAPHeaderElement)headerElements.next();

				final String name = headerElement.getElementName().getLocalName();
				if( "BeginSession".equals( name ) )
				{
					// The begin-session query is parsed before the body is looked at, so a parse
					// failure here propagates even when the body query is what gets returned.
					final XmlaBeginSessionQuery beginSessionQuery = new XmlaBeginSessionQueryParser().parse( requestUuid, soapEnvelope );
					// When the body also carries a usable Discover or Execute, that query is
					// returned flagged with the begin-session header, and the query parsed just
					// above is dropped.
					final XmlaQuery discoverOrExecuteQuery = parseOptionalDiscoverOrExecute( requestUuid, soapEnvelope, soapMessage );

					if( discoverOrExecuteQuery != null )
					{
						discoverOrExecuteQuery.attachBeginSessionHeader();
						return discoverOrExecuteQuery;
					}

					return beginSessionQuery;
				}
				else if( "EndSession".equals( name ) )
				{
					final XmlaEndSessionQuery endSessionQuery = new XmlaEndSessionQueryParser().parse( requestUuid, soapEnvelope );
					final XmlaQuery discoverOrExecuteQuery = parseOptionalDiscoverOrExecute( requestUuid, soapEnvelope, soapMessage );

					if( discoverOrExecuteQuery != null )
					{
						discoverOrExecuteQuery.attachEndSessionHeader();
						return discoverOrExecuteQuery;
					}

					return endSessionQuery;
				}
				else if( "BeginGetSessionToken".equals( name ) )
				{
					// The body is not consulted for this header.
					return new XmlaBeginGetSessionTokenQueryParser().parse( requestUuid, soapEnvelope );
				}
			}
		}

		// The checks run in a fixed order, Authenticate then Discover then Execute, and
		// getElementsByTagName matches descendants at any depth, so a body holding several of
		// these tags goes to the first one in this order.
		final SOAPBody body = soapMessage.getSOAPBody();
		if( body.getElementsByTagName( "Authenticate" ).getLength() > 0 )
		{
			return new XmlaAuthenticateQueryParser().parse( requestUuid, soapEnvelope );
		}
		else if( body.getElementsByTagName( "Discover" ).getLength() > 0 )
		{
			return new XmlaDiscoverQueryParser().parse( requestUuid, soapEnvelope );
		}
		else if( body.getElementsByTagName( "Execute" ).getLength() > 0 )
		{
			return new XmlaExecuteQueryParser().parse( requestUuid, soapEnvelope );
		}

		LOGGER.info( "Unsupported XMLA message:\n" + soapEnvelope.toString() );
		// Any envelope matching none of the cases ends in this unchecked exception.
		throw new CdRuntimeException( "Unsupported XMLA message!" );
	}

	/**
	 * Returns null when the body has neither tag, when the Execute is not a statement command, or
	 * when its statement is null or blank. For example, a BeginSession with an Execute whose
	 * Statement is empty yields null, so the caller returns the plain begin-session query; a
	 * Discover is always returned.
	 */
	@Nullable
	private static XmlaQuery parseOptionalDiscoverOrExecute( final String requestUuid, final CdSoapEnvelope soapEnvelope, final SOAPMessage soapMessage ) throws SOAPException
	{
		final SOAPBody body = soapMessage.getSOAPBody();
		if( body.getElementsByTagName( "Discover" ).getLength() > 0 )
		{
			final XmlaDiscoverQuery query = new XmlaDiscoverQueryParser().parse( requestUuid, soapEnvelope );
			return query;
		}
		else if( body.getElementsByTagName( "Execute" ).getLength() > 0 )
		{
			final XmlaExecuteQuery query = new XmlaExecuteQueryParser().parse( requestUuid, soapEnvelope );
			if( query instanceof XmlaStatementCommandQuery statementQuery )
			{
				final String statement = statementQuery.getStatement();
				if( CdStringUtils.isNotNullAndNotBlank( statement ) )
				{
					return statementQuery;
				}
			}
		}

		return null;
	}

	@Nullable
	public static String getSessionId( final CdSoapEnvelope envelope ) throws SOAPException
	{
		// Stays null without a header or SessionId attribute; if several matching headers or
		// attributes exist, the last one seen wins.
		String sessionId = null;

		final SOAPMessage message = envelope.getMessage();
		final SOAPHeader header = message.getSOAPHeader();
		if( header != null )
		{
			final Iterator helements = header.examineAllHeaderElements();

			while( helements.hasNext() )
			{
				final SOAPHeaderElement helement = (SOAPHeaderElement)helements.next();
				final String name = helement.getElementName().getLocalName();
				// Both Session and EndSession headers can carry the id.
				if( "Session".equals( name ) || "EndSession".equals( name ) )
				{
					final Iterator anames = helement.getAllAttributes();
					while( anames.hasNext() )
					{
						final Name aname = (Name)anames.next();
						final String lname = aname.getLocalName();
						if( "SessionId".equals( lname ) )
						{
							sessionId = helement.getAttributeValue( aname );
						}
					}
				}
			}
		}

		return sessionId;
	}

	protected static List<XmlaProperty> getProperties( final Element root, final String rootNS )
	{
		final List<XmlaProperty> properties = new ArrayList<XmlaProperty>();
		// Only the first PropertyList in rootNS anywhere under root is read; without one, the
		// result is an empty list.
		final Node propertyListNode = root.getElementsByTagNameNS( rootNS, "PropertyList" ).item( 0 );

		if( propertyListNode != null )
		{
			final NodeList propertyNodes = propertyListNode.getChildNodes();
			final int len = propertyNodes.getLength();
			for( int idx = 0; idx < len; idx++ )
			{
				final Node node = propertyNodes.item( idx );
				// Skips text and whitespace nodes between the property elements.
				if( node instanceof Element )
				{
					final String name = node.getLocalName();
					final String value = node.getTextContent();
					final XmlaProperty property = XmlaPropertyParser.parseProperty( name, value );
					properties.add( property );
				}
			}
		}

		return properties;
	}

	protected static List<XmlaRestriction> getRestrictions( final Element root, final String rootNS )
	{
		final List<XmlaRestriction> restrictions = new ArrayList<XmlaRestriction>();
		final Node restrictionListNode = root.getElementsByTagNameNS( rootNS, "RestrictionList" ).item( 0 );

		if( restrictionListNode != null )
		{
			final NodeList restrictionNodes = restrictionListNode.getChildNodes();
			final int len = restrictionNodes.getLength();
			for( int idx = 0; idx < len; idx++ )
			{
				final Node node = restrictionNodes.item( idx );
				if( node instanceof Element )
				{
					final String name = node.getLocalName();
					final String value = node.getTextContent();
					// A PropertyName with more than one child node expands into one restriction
					// per element child, each named PropertyName. For example, two child elements
					// holding A and B give (PropertyName, A) and (PropertyName, B). The count
					// includes text nodes, so a plain-text PropertyName has one child and falls
					// through to the single restriction below.
					if( name.equals( "PropertyName" ) )
					{
						final NodeList children = node.getChildNodes();
						final int childrenLen = children.getLength();
						if( childrenLen > 1 )
						{
							for( int cc = 0; cc < childrenLen; cc++ )
							{
								final Node cNode = children.item( cc );
								if( cNode instanceof Element )
								{
									cNode.getLocalName();
									final String cValue = cNode.getTextContent();

									restrictions.add( new XmlaRestriction( name, cValue ) );
								}
							}

							continue;
						}
					}

					restrictions.add( new XmlaRestriction( name, value ) );
				}
			}
		}

		return restrictions;
	}

	protected static List<XmlaParameter> getParameters( final Element root, final String rootNS )
	{
		final List<XmlaParameter> parameters = new ArrayList<XmlaParameter>();
		final Node restrictionListNode = root.getElementsByTagNameNS( rootNS, "Parameters" ).item( 0 );

		if( restrictionListNode != null )
		{
			final NodeList restrictionNodes = restrictionListNode.getChildNodes();
			final int len = restrictionNodes.getLength();
			for( int idx = 0; idx < len; idx++ )
			{
				final Node node = restrictionNodes.item( idx );
				if( node instanceof Element )
				{
					// Each parameter element is expected to hold Name and Value descendants; the
					// first of each is used.
					final Node nameNode = ( (Element)node ).getElementsByTagName( "Name" ).item( 0 );
					final Node valueNode = ( (Element)node ).getElementsByTagName( "Value" ).item( 0 );

					final String name = nameNode.getTextContent();
					final String value = valueNode.getTextContent();

					// The lookup uses the literal qualified name xsi:type, so the prefix must be
					// exactly xsi; the type is null when the attribute is absent.
					final Node type = valueNode.getAttributes().getNamedItem( "xsi:type" );

					parameters.add( new XmlaParameter( name, value, type == null ? null : type.getTextContent() ) );
				}
			}
		}

		return parameters;
	}
}
