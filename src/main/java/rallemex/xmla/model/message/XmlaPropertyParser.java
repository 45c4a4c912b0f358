/*
 * Turns one property name/value pair from an XMLA request into a typed XmlaProperty. Names are
 * compared exactly and case-sensitively. Each known name picks a dedicated property class and
 * converts the text value. Any other name, and VisualMode values other than "1" and "2", are kept
 * as an XmlaUntypedProperty holding the raw name and value.
 */
package rallemex.xmla.model.message;

import rallemex.common.locale.CdLanguageIdentifier;
import rallemex.xmla.model.message.property.XmlaContentProperty;
import rallemex.xmla.model.message.property.XmlaDbpropMsmdFlattened2Property;
import rallemex.xmla.model.message.property.XmlaExecutionModeProperty;
import rallemex.xmla.model.message.property.XmlaFormatProperty;
import rallemex.xmla.model.message.property.XmlaLocaleIdentifierProperty;
import rallemex.xmla.model.message.property.XmlaUntypedProperty;
import rallemex.xmla.model.message.property.XmlaVisualModeProperty;
import rallemex.xmla.model.types.XmlaContent;
import rallemex.xmla.model.types.XmlaExecutionMode;
import rallemex.xmla.model.types.XmlaFormat;
import rallemex.xmla.model.types.XmlaVisualMode;

import org.apache.log4j.Logger;

public abstract class XmlaPropertyParser {

  /**
   * Receives the warning logged when a LocaleIdentifier value cannot be mapped.
   */
  public static final Logger LOGGER = Logger.getLogger("icCube.xmla.request");

  /**
   * Content, Format and ExecutionMode values go through valueOf on their type, so the value text
   * must match one of that type's names.
   */
  protected static XmlaProperty parseProperty(String name, String value) {
    final XmlaProperty property;
    if ("Content".equals(name)) {
      property = new XmlaContentProperty(XmlaContent.valueOf(value));
    } else if ("Format".equals(name)) {
      property = new XmlaFormatProperty(XmlaFormat.valueOf(value));
    } else if ("VisualMode".equals(name)) {
      // Microsoft property (VisualMode element)
      if ("1".equals(value)) {
        // The value is compared as text, so "01" or " 1" fall through to the untyped branch below.
        property = new XmlaVisualModeProperty(XmlaVisualMode.VISUAL_TOTAL);
      } else if ("2".equals(value)) {
        property = new XmlaVisualModeProperty(XmlaVisualMode.NON_VISUAL_TOTAL);
      } else {
        property = new XmlaUntypedProperty(name, value);
      }
    } else if ("LocaleIdentifier".equals(name)) {
      // Stays null either when the value is not an integer or when fromPosition gives null for
      // that number. For example "1033" is parsed to 1033 and looked up, while "en-us" raises
      // NumberFormatException. Both null cases end in the Neutral fallback with a warning.
      CdLanguageIdentifier id = null;
      try {
        // Some clients asks for "1033"
        int valueAsInt = Integer.valueOf(value);
        id = CdLanguageIdentifier.fromPosition(valueAsInt);
      } catch (NumberFormatException ex) {
        // not a number (e.g. "en-us"): not supported, falls back to Neutral below
      }
      if (id != null) {
        property = new XmlaLocaleIdentifierProperty(id);
      } else {
        LOGGER.warn(
            "Unsupported XMLA LocaleIdentifier [" + value + "] reverting to Neutral (i.e., MDX " +
                "engine locale)");
        // revert to default MDX engine locale
        property = new XmlaLocaleIdentifierProperty(CdLanguageIdentifier.Neutral);
      }
    } else if ("DbpropMsmdFlattened2".equals(name)) {
      // Boolean.valueOf gives true only for "true" in any letter case; every other text, null
      // included, gives false.
      property = new XmlaDbpropMsmdFlattened2Property(Boolean.valueOf(value));
    } else if ("ExecutionMode".equals(name)) {
      property = new XmlaExecutionModeProperty(XmlaExecutionMode.valueOf(value));
    } else {
      property = new XmlaUntypedProperty(name, value);
    }
    return property;
  }
}
