/*
 * Scenario details attached to a dimension table value; the class holds no fields.
 */
package rallemex.iccube.riskpro;

public class RPDimTableValueScenarioDetails {

}
