/*
 * Base for views fed by a list of tabular sources, whose ids are read from repeated tableId XML
 * elements. solveDirectReferences turns the ids into definitions and keeps only those the
 * reference solver finds. getInternalUnderlyings then exposes that list to the shared multi-table
 * base. A view whose ids were never set, or never resolved, reports no underlyings.
 */
package rallemex.iccube.builder.model.impl.view.common;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.OlapBuilderReferenceSolver;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifiers;
import rallemex.iccube.builder.model.def.IOlapBuilderTabularDataDef;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class OlapBuilderMultiTableDataView<VIEW extends OlapBuilderBaseDataView, LOGIC extends OlapBuilderBaseDataViewLogic<VIEW>> extends OlapBaseBuilderMultiTableDataView<VIEW, LOGIC> {

    /**
     * Editable property bound to the tabularDataIds field. Its value type is the plural
     * identifiers class, unlike the single identifier used by the one-table views.
     */
    public static final CdProperty TABULAR_DATA                           = new CdReadWriteProperty(
                                                                                  OlapBuilderMultiTableDataView.class,
                                                                                  "tabularDataIds") {
                                                                              @Override
                                                                              public Class<?> getType() {
                                                                                  return OlapBuilderTabularDataXmlIdentifiers.class;
                                                                              }
                                                                          };

    @XmlElement(name = "tableId")
    protected List<String> tabularDataIds;

    @XmlTransient
    protected List<IOlapBuilderTabularDataDef> underlyings;

    @Override
    public void solveDirectReferences(OlapBuilderReferenceSolver referenceSolver) {
        // A fresh list is made on each call, so solving again drops definitions left from an
        // earlier run.
        this.underlyings = new ArrayList<IOlapBuilderTabularDataDef>();
        List<String> tabularDataIds = getInternalTabularDataIds();

        // The id list is null when no tableId element was read, and that is treated as having no
        // sources.
        for (String id : tabularDataIds != null ? tabularDataIds : Collections.<String> emptyList()) {
            IOlapBuilderTabularDataDef underlying = referenceSolver.getTabularData(id);

            // Unknown ids are skipped, so underlyings can be shorter than the id list; for
            // example, ids a, b and c with b unresolved give two underlyings.
            if (underlying != null) {
                underlyings.add(underlying);
            }
        }

    }

    @Override
    public List<String> getInternalTabularDataIds() {
        return tabularDataIds;
    }

    @Override
    protected List<IOlapBuilderTabularDataDef> getInternalUnderlyings() {
        // underlyings is null until solveDirectReferences has run.
        return underlyings == null ? Collections.<IOlapBuilderTabularDataDef> emptyList() : underlyings;
    }

}
