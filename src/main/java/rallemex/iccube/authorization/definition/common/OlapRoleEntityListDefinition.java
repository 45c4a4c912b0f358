/*
 * Abstract XML-bound list that says which entity names a role authorizes: a type (ALL, SELECTION
 * or ALL_MINUS_SELECTION) plus an optional list of names. isAuthorizedName tests a single name,
 * and resolveAuthorizedNames filters a full list of names; both match names through
 * OlapCaseInsensitiveNames. Binding is by field, so unmarshalling fills type and names without
 * calling the setters. Equality uses the exact class, the type and the raw names list, so it
 * depends on the order and spelling of the names.
 */
package rallemex.iccube.authorization.definition.common;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.iccube.olap.util.OlapCaseInsensitiveNames;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapRoleEntityListDefinition {
  @XmlAttribute(name = "type", required = true)
  @Nullable
  private OlapRoleEntityListTypeDefinition type;
  @XmlElement(name = "name", required = false)
  @Nullable
  private List<String> names;

  public OlapRoleEntityListDefinition() {
  }

  /**
   * @param type  the list type
   * @param names the names when separate elements (if any) or <code>null</code>
   */
  public OlapRoleEntityListDefinition(OlapRoleEntityListTypeDefinition type,
                                      String... names) {
    // A null names array leaves names null, and null entries are dropped, so ("a", null, "b")
    // stores [a, b].
    this.type  = type;
    if (names != null) {
      List<String> myNames = new ArrayList<>();
      for (String name : names) {
        if (name != null) {
          myNames.add(name);
        }
      }
      this.names = myNames;
    }
  }

  @Nullable
  public OlapRoleEntityListTypeDefinition getType() {
    return type;
  }

  public void setType(OlapRoleEntityListTypeDefinition type) {
    this.type = type;
  }

  @Nullable
  public List<String> getNames() {
    return names;
  }

  public void setNames(List<String> names) {
    this.names = names;
  }

  /**
   * Unlike the constructor, a null or empty array yields an empty list rather than null, and null
   * elements are kept as they are.
   */
  public void setNames(String... names) {
    List<String> myNames = new ArrayList<>();
    if (names != null && names.length != 0) {
      for (String name : names) {
        myNames.add(name);
      }
    }
    this.names = myNames;
  }

  /**
   * Copies each name from the given collection into a new list, so later changes to either one do
   * not affect the other.
   */
  public void setNames(OlapCaseInsensitiveNames names) {
    List<String> myNames = new ArrayList<>();
    for (String name : names) {
      myNames.add(name);
    }
    this.names = myNames;
  }

  /**
   * @param name a name identifier (for cases which have a name)
   * @return true when name is allowed
   */
  public boolean isAuthorizedName(String name) {
    // The type must be set: a switch on a null enum throws NullPointerException.
    switch (type) {
      case ALL:
        return true;
      case SELECTION:
        // A null or empty names list becomes an empty name set, so no name needs special handling
        // before contains.
        OlapCaseInsensitiveNames myNames = names != null && !names.isEmpty() ? new OlapCaseInsensitiveNames(names) : new OlapCaseInsensitiveNames();
        return myNames.contains(name);
      case ALL_MINUS_SELECTION:
        myNames = names != null && !names.isEmpty() ? new OlapCaseInsensitiveNames(names) : new OlapCaseInsensitiveNames();
        return !myNames.contains(name);
      default:
        throw new CdProgrammingException("unsupported type [" + type + "]");
    }
  }

  /**
   * @return the set of authorized names from given list
   */
  public OlapCaseInsensitiveNames resolveAuthorizedNames(OlapCaseInsensitiveNames allNames) {
    // Works like isAuthorizedName but on a whole list, and always returns a new set rather than
    // the argument itself.
    switch (type) {
      case ALL:
        return new OlapCaseInsensitiveNames(allNames);
      case SELECTION:
        OlapCaseInsensitiveNames myNames = names != null && !names.isEmpty() ? new OlapCaseInsensitiveNames(names) : new OlapCaseInsensitiveNames();
        // An empty selection returns at once, without scanning allNames.
        if (myNames.isEmpty()) {
          return new OlapCaseInsensitiveNames();
        } else {
          List<String> resolved = new ArrayList<>();
          for (String allName : allNames) {
            if (myNames.contains(allName)) {
              // The name is added with its spelling from allNames, not from the selection, and
              // results keep the order of allNames.
              resolved.add(allName);
            }
          }
          return new OlapCaseInsensitiveNames(resolved);
        }
      case ALL_MINUS_SELECTION:
        // The selected names are removed from allNames; with no selection, every name in allNames
        // is kept.
        myNames = names != null && !names.isEmpty() ? new OlapCaseInsensitiveNames(names) : new OlapCaseInsensitiveNames();
        List<String> resolved = new ArrayList<>();
        for (String allName : allNames) {
          if (!myNames.contains(allName)) {
            resolved.add(allName);
          }
        }
        return new OlapCaseInsensitiveNames(resolved);
      default:
        throw new CdProgrammingException("unsupported type [" + type + "]");
    }
  }

  /**
   * getClass is compared rather than instanceof, so two different subclasses with the same type
   * and names are not equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OlapRoleEntityListDefinition that = (OlapRoleEntityListDefinition) o;

    if (names != null ? !names.equals(that.names) : that.names != null) return false;
    //noinspection RedundantIfStatement
    if (type != that.type) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, with 0 standing for null, so equal objects get equal
    // hashes.
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + (names != null ? names.hashCode() : 0);
    return result;
  }
}
