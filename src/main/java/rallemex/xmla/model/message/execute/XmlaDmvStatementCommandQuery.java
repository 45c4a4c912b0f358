/*
 * Represents an XMLA Execute statement of kind DMV that carries parameters. Before the statement
 * reaches the superclass, each parameter is applied to its text in list order, and the parameter
 * list is kept. Results are tabular. When no catalog is set, fixMissingCatalog adds a catalog
 * property taken from the supplied first authorized schema name.
 */
package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaParameter;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaQueryKind;
import rallemex.xmla.model.message.property.XmlaCatalogProperty;
import rallemex.xmla.model.types.XmlaFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public class XmlaDmvStatementCommandQuery extends XmlaStatementCommandQuery {
 /**
  * Kept after substitution; the statement held by the superclass already has these parameters
  * applied.
  */
 private final List<XmlaParameter> parameters;

 public XmlaDmvStatementCommandQuery(String uuid, String sessionId, String statement, List<XmlaProperty> properties, List<XmlaParameter> parameters) {
  // changeParams is static because it must run before the super call, when no instance state is
  // available yet.
  super(uuid, sessionId, changeParams(statement, parameters), properties);

  this.parameters = parameters;
 }

 /**
  * The new statement is forwarded as given, and the parameters are not applied to it again; each
  * parameter is copied through XmlaParameter's copy constructor.
  */
 private XmlaDmvStatementCommandQuery(XmlaDmvStatementCommandQuery that, @Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newStatement) {
  super(that, newSessionId, newSchemaName, newStatement);

  this.parameters = new ArrayList<>();
  for (XmlaParameter thatParameter : that.parameters) {
   this.parameters.add(new XmlaParameter(thatParameter));
  }
 }

 private static String changeParams(String statement, List<XmlaParameter> parameters) {
  for (XmlaParameter parameter : parameters) {
   // Each parameter works on the output of the previous one, so their order can change the result.
   // An empty list returns the statement unchanged.
   statement = parameter.replace(statement);
  }
  return statement;
 }


 @Override
 public XmlaQuery duplicateForLoadTesting(@Nullable String newSessionId, @Nullable String newSchemaName, @Nullable String newSchemaDefinition, @Nullable String newStatement) {
  return new XmlaDmvStatementCommandQuery(this, newSessionId, newSchemaName, newStatement);
 }


 @Override
 protected XmlaFormat getActualFormatForNative() {
  return XmlaFormat.Tabular;
 }


 @Override
 public XmlaQueryKind getKind() {
  return XmlaQueryKind.DMV;
 }

 @Override
 public String getUserFriendlyTypeName() {
  return "XMLA Execute DMV";
 }


 @Override
 public void fixMissingCatalog(Supplier<String> firstAuthorizedSchemaName) {
  String catalog = getCatalog();
  if (catalog == null) {
   // no catalog given: fall back to the first authorized schema, if any
   String initialCatalog = firstAuthorizedSchemaName.get();
   // If the supplier yields null, no property is added and the catalog stays unset.
   if (initialCatalog != null) {
    addProperties(new XmlaCatalogProperty(initialCatalog));
   }
  }
 }

}
