/*
 * Defines a data view whose values come from user-written Java. The constructor seeds a default
 * method body and an import list. buildJavaClassCode wraps them into the source of a whole class
 * implementing OlapBuilderSimpleJavaAccessor. createLogic supplies the logic object that runs the
 * compiled code for a processing run, and getValidator returns the validator shared by the simple
 * Java views. By default the body returns row.get(columnDef) for every column.
 */
package rallemex.iccube.builder.model.impl.view.javasimple;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;
import rallemex.iccube.validation.OlapValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "javaSimpleDataView")
public class OlapBuilderSimpleJavaDataView
    extends OlapBuilderBaseSimpleJavaDataView<OlapBuilderSimpleJavaAccessor,OlapBuilderSimpleJavaDataView,OlapBuilderSimpleJavaDataViewLogic>
{
    public static final CdProperty IMPORT_STRING=new CdReadWriteProperty(OlapBuilderSimpleJavaDataView.class,"importString");

    @XmlElement(name = "importString",required = false)
    private String importString;

    public OlapBuilderSimpleJavaDataView()
    {
        // The default body opens with a comment that repeats the accessor signature as a hint. Its
        // braces become the method body once buildJavaClassCode places it right after that
        // signature.
        javaCode="// "+OlapBuilderSimpleJavaAccessor.getAsString()+" \n" +
            "{\n" +
            "  //  Your code here \n" +
            "  // if ( columnDef.getName().equals(\"MyColumn\") )\n" +
            "  //     return \"myValue\";\n" +
            "  // else\n" +
            "\treturn row.get(columnDef);\n" +
            "}";

        // This text is spliced verbatim into the generated source, so each entry must be a full
        // import statement ending in a newline.
        importString="import java.util.*;\nimport java.lang.*;\n" +
            "import org.joda.time.*;\n" +
            "import rallemex.common.collection.CdIComparableList;\n";
    }

    @Override
    @Nullable
    public String getHelpUrl()
    {
        return "etl_simplejava";
    }

    @Override
    public UxBuilderDataViewTypeGroupId getUxGroupId()
    {
        return UxBuilderDataViewTypeGroupId.dvTypeGroupSourceCode;
    }

    @Override
    protected String getJavaClassName()
    {
        return "InMemJava_SimpleView";
    }

    @Override
    protected String buildJavaClassCode(String javaCode) {
        // Assembles, in order, the package, the user imports, the view API import, and then a
        // class named by getJavaClassName. Inside it, "public" and the accessor signature are
        // followed directly by javaCode, which therefore must supply the method body.
        return "package iccube.pub;\n"+
            importString+
            "import rallemex.iccube.pub.view.*;\n" +
            "\n" +
            "public class "+getJavaClassName()+" implements "+OlapBuilderSimpleJavaAccessor.class.getName()+" {\n" +
            "   public "+OlapBuilderSimpleJavaAccessor.getAsString()+" \n" +
            javaCode+"\n"+
            "}";

    }

    @Override
    protected OlapBuilderSimpleJavaDataViewLogic createLogic()
    {
        return new OlapBuilderSimpleJavaDataViewLogic(this);
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "Java Simple View +"+getName();
    }

    @Override
    public OlapValidator<OlapBuilderValidationContext,IOlapBuilderSchemaDef,OlapBuilderSimpleJavaDataView> getValidator()
    {
        return new OlapBuilderBaseSimpleJavaDataViewValidator<>();
    }
}
