/*
 * A data view, read from a dumpDataView XML element, that names a target file and a column
 * separator for dumping the rows of its single underlying table. OlapBuilderDumpDataViewLogic does
 * the writing while passing each row on. OlapBuilderDumpDataViewValidator checks the file ahead of
 * time. Both of them obtain the file through createFile.
 */
package rallemex.iccube.builder.model.impl.view.dump;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.executor.common.OlapBuilderSchedulingPolicy;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.impl.view.common.OlapBuilderSingleTableDataView;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.fs.OlapFile;
import rallemex.iccube.fs.OlapFileSystem;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "dumpDataView")
public class OlapBuilderDumpDataView
    extends OlapBuilderSingleTableDataView<OlapBuilderDumpDataView, OlapBuilderDumpDataViewLogic> {

  /**
   * Property descriptors keyed by this class and the names of the two XML-bound fields below.
   */
  public static final CdProperty FILENAME = new CdReadWriteProperty(OlapBuilderDumpDataView.class, "fileName");
  public static final CdProperty COLUMN_SEPARATOR = new CdReadWriteProperty(OlapBuilderDumpDataView.class, "columnSeparator");

  @XmlAttribute(name = "fileName", required = true)
  private String fileName;

  /**
   * Kept exactly as written in the schema. The logic runs it through CdCsvUtils.unescapeJava
   * before use, so an escaped form such as a backslash-t can stand for a tab.
   */
  @XmlAttribute(name = "columnSeparator", required = true)
  private String columnSeparator;

  @Override
  public UxBuilderDataViewTypeGroupId getUxGroupId() {
    return UxBuilderDataViewTypeGroupId.dvTypeGroupOthers;
  }

  public String getColumnSeparator() {
    return columnSeparator;
  }

  @Override
  protected OlapBuilderDumpDataViewLogic createLogic() {
    return new OlapBuilderDumpDataViewLogic(this);
  }

  @Override
  public OlapBuilderSchedulingPolicy schedulingPolicy() {
    return null;
  }

  /**
   * Shows the underlying table's name, for example "Dump View ( sales )", or "Dump View ( <null>
   * )" while no underlying is set.
   */
  @Override
  public String getInternalFriendlyTypeName() {
    final StringBuilder sb = new StringBuilder();

    if (underlying != null) {
      sb.append(underlying.getName());
    } else {
      sb.append("<null>");
    }

    return "Dump View ( " + sb.toString() + " )";
  }

  @Override
  public OlapValidator<OlapBuilderValidationContext, IOlapBuilderSchemaDef, OlapBuilderDumpDataView> getValidator() {
    return new OlapBuilderDumpDataViewValidator();
  }

  /**
   * Resolves fileName against the runtime root file system. The validator calls this only to see
   * whether it throws. The logic calls it again when a table starts and handles a result that is a
   * directory.
   */
  public OlapFile createFile(OlapRuntimeContext context) {
    final OlapFileSystem fs = context.getRootFileSystem();
    return fs.create(fileName);
  }

}
