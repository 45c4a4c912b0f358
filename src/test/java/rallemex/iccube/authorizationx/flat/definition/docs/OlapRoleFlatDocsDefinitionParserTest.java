package rallemex.iccube.authorizationx.flat.definition.docs;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OlapRoleFlatDocsDefinitionParserTest {

  private static OlapRoleFlatDocsProfile parse(String definition) {
    // Every profile is parsed for the role "analyst".
    return OlapRoleFlatDocsDefinitionParser.parse("analyst", new OlapRoleFlatDocsDefinition(definition));
  }

  @Test
  void aRuleIsMatchedAsAWholeLine() {
    OlapRoleFlatDocsProfile grant = parse("+dashboard sales READ");
    assertFalse(grant.isOnError());
    // A granted dashboard is keyed by DASHBOARDS_ROOT, a slash and its name.
    assertNotNull(grant.getMeta(OlapRoleFlatDocsDefinitionParser.DASHBOARDS_ROOT + "/sales"));
    assertTrue(parse("+useDocs").isUseDocs());

    // text after the access right makes the rule invalid instead of granting READ
    OlapRoleFlatDocsProfile trailing = parse("+dashboard sales READ please");
    assertTrue(trailing.isOnError());
    assertNull(trailing.getMeta(OlapRoleFlatDocsDefinitionParser.DASHBOARDS_ROOT + "/sales"));

    // a line that merely ends with useDocs is invalid, it does not enable docs
    OlapRoleFlatDocsProfile notUseDocs = parse("+dashboard sales READ\nno useDocs");
    assertTrue(notUseDocs.isOnError());
    assertFalse(notUseDocs.isUseDocs());
  }
}
