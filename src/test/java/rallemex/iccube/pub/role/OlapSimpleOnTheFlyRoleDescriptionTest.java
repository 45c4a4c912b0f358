/*
 * Builds on-the-fly role descriptions for the same user, role, cube and level that differ only in
 * their member lists, and compares the role names they get.
 */
package rallemex.iccube.pub.role;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * The unique role names that on-the-fly role descriptions share through the role name factory.
 */
class OlapSimpleOnTheFlyRoleDescriptionTest {

  private static OlapSimpleOnTheFlyRoleDescription forMembers(String... members) throws Exception {
    return OlapSimpleOnTheFlyRoleDescription.createForMembers(null, "user", "Reader", "Reader", "Reader", "Sales", "Geo", "City", members, null, null);
  }

  @Test
  void descriptionsWhosePartsHoldTheSeparatorGetTheirOwnRole() throws Exception {
    // The order of the members does not change the name.
    assertEquals(forMembers("b", "a").getRoleName(), forMembers("a", "b").getRoleName());
    // Members a and b must not share a name with the single member a-b.
    assertNotEquals(forMembers("a", "b").getRoleName(), forMembers("a-b").getRoleName());
  }
}
