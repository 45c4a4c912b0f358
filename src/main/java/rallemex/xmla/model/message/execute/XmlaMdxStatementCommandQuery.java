/*
 * Models an Execute request carrying an MDX statement, whose text is rewritten once at
 * construction by applying each parameter's replace in list order before the parent stores it. The
 * copy constructor clones the parameters one by one and relies on the parent chain to override
 * session, schema name and statement. duplicateForLoadTesting uses that copy constructor and
 * ignores the schema definition argument. fixMissingCatalog adds a catalog property from a
 * supplier only when none is set.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaParameter;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaQueryKind;
import rallemex.xmla.model.message.property.XmlaCatalogProperty;
import rallemex.xmla.model.types.XmlaFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Describes an XML/A Execute request with a MDX statement.
 */
public class XmlaMdxStatementCommandQuery extends XmlaStatementCommandQuery {
	/**
	 * Parameters as given to the constructor, read within this class only by the copy constructor.
	 * The stored statement already has them applied.
	 */
	private final List<XmlaParameter> parameters;

	public XmlaMdxStatementCommandQuery(String uuid, String sessionId, String statement, List<XmlaProperty> properties) {
		// Delegates with an empty parameter list, so changeParams returns the statement unchanged.
		this(uuid, sessionId, statement, properties, Collections.emptyList());
	}

	public XmlaMdxStatementCommandQuery(String uuid, String sessionId, String statement, List<XmlaProperty> properties, List<XmlaParameter> parameters) {
		// Substitution must happen inside the super call because the parent's statement field is
		// final and is assigned there.
		super(uuid, sessionId, changeParams(statement, parameters), properties);

		this.parameters = parameters;
	}

	public XmlaMdxStatementCommandQuery(XmlaMdxStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement) {
		super(that, newSessionId, newSchemaName, newStatement);

		parameters = new ArrayList<>();

		// Each parameter is copied through its own copy constructor, so the clone does not share
		// parameter objects with the source. The statement comes from the parent copy, either
		// already substituted or as newStatement given, which is not passed through changeParams.
		for (XmlaParameter thatParameter : that.parameters) {
			parameters.add(new XmlaParameter(thatParameter));
		}
	}

	/**
	 * Each replacement works on the output of the previous one. With parameters A then B, the
	 * result is B.replace(A.replace(statement)). An empty list returns the statement as passed.
	 */
	private static String changeParams(String statement, List<XmlaParameter> parameters) {
		for (XmlaParameter parameter : parameters) {
			statement = parameter.replace(statement);
		}

        return statement;
    }

	@Override
	public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName,
											 @Nullable String newSchemaDefinition, @Nullable String newStatement) {
		return new XmlaMdxStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
	}


	@Override
	protected XmlaFormat getActualFormatForNative() {
		return XmlaFormat.Multidimensional;
	}

	@Override
	public boolean isMdxStatement() {
        return true;
    }

    @Override
    public String getMdxForCancelReport() {
        // This is the text after parameter substitution, or an override supplied to the copy
        // constructor.
        return statement;
    }

    @Override
    public XmlaQueryKind getKind() {
        return XmlaQueryKind.MDX;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "XMLA Execute MDX";
    }

	@Override
	public boolean isMonitored() {
		return true;
	}

	@Override
	public void fixMissingCatalog(Supplier<String> firstAuthorizedSchemaName) {
		final String catalog = getCatalog();

		// The supplier is consulted only when no catalog is set. If it returns null, the
		// properties stay unchanged.
		if (catalog == null) {
			final String initialCatalog = firstAuthorizedSchemaName.get();

			if (initialCatalog != null) {
				addProperties(new XmlaCatalogProperty(initialCatalog));
			}
		}
	}
}
