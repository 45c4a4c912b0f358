/*
 * Checks that the POSTGRES URL built from a host and a database carries
 * OpenSourceSubProtocolOverride=true as a query parameter, with port 5432 in the result.
 */
package rallemex.iccube.builder.datasource.jdbc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OlapBuilderDriverTypeTest {

  @Test
  void postgresUrlGetsTheRedshiftFlagAsAnotherQueryParameter() {
    OlapBuilderDriverType postgres = OlapBuilderDriverType.POSTGRES;
    assertEquals("jdbc:postgresql://host:5432/sales?OpenSourceSubProtocolOverride=true",
                 postgres.createURL(postgres.getDefinedUrl(), "host", null, null, null, "sales"));
    // When the database part already holds ?ssl=true, the flag is joined with & instead of opening
    // a second ?.
    assertEquals("jdbc:postgresql://host:5432/sales?ssl=true&OpenSourceSubProtocolOverride=true",
                 postgres.createURL(postgres.getDefinedUrl(), "host", null, null, null, "sales?ssl=true"));
  }
}
