/*
 * Chooses the member store for a level. A key-only store is used when the name column is the key
 * column and keys are unique, provided the first key type is not String or names are also flagged
 * unique. Otherwise a case-insensitive store is used when the level ignores case and any defined
 * key type is String, and the default store covers the remaining cases.
 */
package rallemex.iccube.olap.entity.memory;

import rallemex.iccube.builder.type.MembersUpperLowerStrategyType;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.olap.component.naming.OlapDefaultNamesContext;
import rallemex.iccube.olap.entity.level.OlapLevel;

import java.util.List;

public abstract class OlapLevelMemoryFactory {

  static IOlapMemoryLevelMember createOlapMemoryLevelMember(OlapLevel level) {
    if (level.isNameColSameAsKeyCol() && level.isKeysUnique()) { // not checking isNamesUnique if one part key is not string
      if (!isFirstKeyTypeString(level) // does not support composite keys
          || level.isNamesUniqueFlag() // keys are unique AND names too
      ) {
        // Only the first key type is used, so the key-only store holds a single key value per
        // member.
        return new OlapKeyOnlyMemoryLevelMember(level, firstKeyType(level));
      }
    }

    MembersUpperLowerStrategyType caseStrategy = level.membersUpperLowerCaseStrategy();
    if (caseStrategy.ignoreCase()
        && level.getDefinedKeyTypes().stream().anyMatch(OlapBuilderInputType::isString)
    ) {
      return new NewOlapMemoryLevelMemberCaseInsensitive(level);
    }

    return new NewOlapMemoryLevelMember(level);
  }

  private static boolean isFirstKeyTypeString(OlapLevel level) {
    List<OlapBuilderInputType> types = level.getDefinedKeyTypes();
    // With no key types this returns false. The key-only branch is then taken, and firstKeyType
    // throws.
    return !types.isEmpty() && types.get(0).isString();
  }

  private static OlapBuilderInputType firstKeyType(OlapLevel level) {
    List<OlapBuilderInputType> types = level.getDefinedKeyTypes();
    if (types.isEmpty()) {
      throw new RuntimeException("internal error : unexpected empty key types for level " + level.getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES));
    }
    return types.get(0);
  }
}
