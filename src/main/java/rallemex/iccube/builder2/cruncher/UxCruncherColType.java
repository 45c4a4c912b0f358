/*
 * Guesses a column's type from a stream of values. The first non-null value that converts fixes a
 * candidate type, tried in the order INTEGER, DOUBLE, DATE, DATETIME. Every later non-null value
 * must convert to that candidate. The first value that fails marks the column as having no
 * matching type and ends the analysis, and report describes whichever outcome was reached.
 */
package rallemex.iccube.builder2.cruncher;

import rallemex.common.exception.programming.CdUnsupportedSwitchTypeException;
import rallemex.iccube.builder.type.OlapBuilderInputType;

import org.jetbrains.annotations.Nullable;

public class UxCruncherColType implements IUxCruncherColumn {

  private final OlapBuilderInputType originalType;
  private final int stopAfterMatchingCases;
  @Nullable
  private OlapBuilderInputType suggestedType;
  private boolean noMatchFound = false;
  private String errorMessage;
  /**
   * The count starts at -1 and is compared before it is incremented, which shifts the stop point
   * by one; see the trace in analyse.
   */
  private int matchesFound = -1;

  public UxCruncherColType(OlapBuilderInputType originalType, int stopAfterMatchingCases) {
    this.originalType = originalType;
    this.stopAfterMatchingCases = stopAfterMatchingCases;
  }

  @Override
  public boolean analyse(Comparable newValue) {
    if (noMatchFound) {
      return false;
    }
    if (newValue == null) {
      // ignores nulls
      return true;
    }
    if (suggestedType != null) {
      if (!check(newValue, suggestedType)) {
        noMatchFound = true;
        errorMessage = "Value [" + newValue + "] could not be converted tu expected type" + suggestedType;
      }
      // With a threshold of 2, the values after the first are compared at -1, 0 and 1, each below
      // 2, so three are accepted; the next value compares 2 < 2 and stops. A negative threshold
      // never stops. A mismatch still returns per this counter, and the following call returns
      // false.
      return matchesFound++ < stopAfterMatchingCases || stopAfterMatchingCases < 0;
    }
    if (check(newValue, OlapBuilderInputType.INTEGER)) {
      suggestedType = OlapBuilderInputType.INTEGER;
      return true;
    }
    if (check(newValue, OlapBuilderInputType.DOUBLE)) {
      suggestedType = OlapBuilderInputType.DOUBLE;
      return true;
    }
    if (check(newValue, OlapBuilderInputType.DATE)) {
      suggestedType = OlapBuilderInputType.DATE;
      return true;
    }
    if (check(newValue, OlapBuilderInputType.DATETIME)) {
      suggestedType = OlapBuilderInputType.DATETIME;
      return true;
    }
    // A value that converts to none of the four types leaves suggestedType null, so report then
    // says no type was found.
    return false;
  }

  @Override
  public String report() {
    if (noMatchFound) {
      return "No matching type could be found : " + errorMessage;
    }
    if (suggestedType != null) {
      return "Matching type found  = " + suggestedType.getShortName();
    }
    return "No type could be found ";
  }

  /**
   * Only the listed types are accepted; any other type throws.
   */
  private boolean check(Comparable newValue, OlapBuilderInputType expectedType) {
    switch (expectedType) {
      case INTEGER:
      case DOUBLE:
      case DATE:
      case DATETIME:
      case BOOLEAN:
        return checkGeneric(newValue, expectedType);
      default:
        throw new CdUnsupportedSwitchTypeException(expectedType);
    }
  }

  /**
   * A successful conversion counts as a match. Any RuntimeException from the converter counts as
   * no match and is swallowed.
   */
  private boolean checkGeneric(Comparable newValue, OlapBuilderInputType type) {
    try {
      type.getTypeConverter().toScalarEntity(newValue);
      return true;
    } catch (RuntimeException ex) {
      return false;
    }
  }

}
