package rallemex.xmla.model.mddataset;

import java.util.List;

/**
 * A tuple of XMLA MDX "multiple" data-set.
 */
public interface IXmlaTuple {

  int size();

  /**
   * Position is zero-based, up to size() - 1.
   */
  IXmlaMember getMember(int positionInTuple);

  List<? extends IXmlaMember> getMembers();
}
