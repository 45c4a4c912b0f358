/*
 * Holds a user function as its signature text, body text and constant flag, all required elements
 * of a "function" XML element. The name is derived from the signature when asked for, and
 * asCreateStatement renders the three parts as one CREATE statement line. The static properties
 * name the three fields for property-based access.
 */
package rallemex.iccube.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.model.def.IOlapBuilderFunctionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * {@link IOlapBuilderFunctionDef} implementation
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "function")
public class OlapBuilderFunction implements IOlapBuilderFunctionDef {

    /**
     * {@link OlapBuilderFunction#getSignature()} property
     */
    public static final CdProperty  SIGNATURE   = new CdReadWriteProperty(OlapBuilderFunction.class, "signature");

    /**
     * {@link OlapBuilderFunction#isConstant()} property
     */
    public static final CdProperty  IS_CONSTANT = new CdReadWriteProperty(OlapBuilderFunction.class, "isConstant");

    /**
     * {@link OlapBuilderFunction#getBody()} property
     */
    public static final CdProperty  BODY        = new CdReadWriteProperty(OlapBuilderFunction.class, "body");
    
    /**
     * All three elements are required in XML; isConstant is a primitive, so it defaults to false
     * when the object is built with the default constructor.
     */
    @XmlElement(required = true, name = "signature")
    private String      signature;
    @XmlElement(required = true, name = "isConstant")
    private boolean     isConstant;
    @XmlElement(required = true, name = "body")
    private String      body;
    
    /**
     * Default constructor.
     */
    public OlapBuilderFunction() {        
    }

    /**
     * Constructor.
     * @param isConstant
     * @param signature
     * @param body   
     */
    public OlapBuilderFunction(final boolean isConstant, final String signature, final String body) {
        this.isConstant = isConstant;
        this.signature  = signature;
        this.body       = body;
    }

    // ===============================
    // go through IOlapBuilderFunctionDef
    
    @Override
    public boolean isConstant() {
        return isConstant;
    }
    
    @Override
    public String getSignature() {
        return signature;
    }
    
    @Override
    public String getName() {
        // The name is the signature text before the first "(", trimmed. For example, "  myFun (a,
        // b)" gives "myFun", "(x)" gives null because nothing remains, and "g" with no parenthesis
        // gives "g".
        String name = getSignature();
        if (name == null)
            return null;
        
        final int pos = name.indexOf("(");
        if (pos > -1) {
            name = name.substring(0, pos);
            name = name.trim();
            if (name.length() == 0)
                return null;
            
            return name;
        } else {
            name = name.trim();
            if (name.length() == 0)
                return null;
            
            return name;
        }
    }

    public void setSignature(final String signature) {
        this.signature = signature;
    }

    @Override
    public String getBody() {
        return body;
    }
    
    public void setBody(final String body) {
        this.body = body;
    }    
    
    // ===============================
    // go through IOlapBuilderValidationEnabled

    @Override
    public OlapBuilderValidator<IOlapBuilderSchemaDef, IOlapBuilderFunctionDef> getValidator() {
        // Always throws, so callers must not request a validator from this object.
        throw new RuntimeException("internal error: inconsistent call to this validator");
    }

    @Override
    public String getContextVisualId() {
        // The raw signature, parameters included, identifies this function in visual context.
        return signature;
    }
    
    @Override
    public void asCreateStatement(final StringBuilder sb) {
        // For example, a constant function with signature "f(x)" and body "x+1" appends "CREATE
        // CONST FUNCTION f(x) AS x+1" followed by a newline.
        sb.append("CREATE").append(isConstant ? " CONST" : "") .append(" FUNCTION ").append(getSignature()).append(" AS ").append(getBody()).append("\n");
    }
}
