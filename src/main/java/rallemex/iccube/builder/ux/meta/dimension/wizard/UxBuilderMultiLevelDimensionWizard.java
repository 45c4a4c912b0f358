/*
 * Drives a step-by-step wizard that builds a multi-level dimension by one of four routes picked at
 * the first step. The caller passes the step list and the active step index to validate. For each
 * index, validate returns the next editable step models, or on the last table step it runs
 * getModel. The route is read back from the chooser stored in the step list. The table route
 * branches again, into a flat script or a script from table analysis, which the user edits before
 * getModel turns it into definitions. Both validate and getModel read models by fixed list
 * positions, so every route must put its models where those reads expect them.
 */
package rallemex.iccube.builder.ux.meta.dimension.wizard;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.collection.CdPair;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdJson;
import rallemex.common.utils.CdUiEnums;
import rallemex.iccube.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderMultiLevelDimension;
import rallemex.iccube.builder.ux.meta.common.model.UxAutomodel;
import rallemex.iccube.builder.ux.meta.common.model.UxSchemaInfoReadI;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardStep;
import rallemex.iccube.builder.ux.meta.common.wizard.UxBuilderWizardValidation;
import rallemex.iccube.builder2.cruncher.UxCruncherFlatReport;
import rallemex.iccube.builder2.cruncher.UxCruncherSchemaScriptParser;
import rallemex.iccube.builder2.cruncher.UxCruncherSchemaScriptReport;
import rallemex.iccube.olap.component.context.OlapRuntimeContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static rallemex.iccube.builder.ux.meta.dimension.wizard.UxBuilderCreateDimensionWizardSteps.dimension;
import static rallemex.iccube.builder.ux.meta.dimension.wizard.UxBuilderCreateDimensionWizardSteps.more;
import static rallemex.iccube.builder.ux.meta.dimension.wizard.UxBuilderCreateDimensionWizardSteps.props;

public class UxBuilderMultiLevelDimensionWizard implements UxBuilderCreateDimensionWizard.UxTimeWizard{

    /**
     * At activeStep 0 only the route chooser is offered. Every later step reads that chooser back
     * from index 1 and hands off to the route's own method, passing activeStep unchanged. All
     * routes keep one pattern: the model offered at activeStep n is later read from index n+1
     * (chooser at 1, table type at 2, table form at 3, script at 4).
     */
    @Override
    public UxBuilderWizardValidation validate(
        OlapRuntimeContext context,
        CdBabylonService babylon,
        UxSchemaInfoReadI schemaInfoReadI,
        List<UxBuilderWizardStep> steps,
        int activeStep
    ) {
        if (activeStep == 0) {
            List<UxBuilderWizardStep> newSteps = new ArrayList<>();
            WizardOrNotChooser chooser = new WizardOrNotChooser();
            newSteps.add(
                props("multiLevelDimWizard.step.chooser", chooser, true, true).withFullWidth()
            );
            newSteps.add(more());
            return new UxBuilderWizardValidation(activeStep, newSteps);
        } else {
            // A null wizardChooserType makes this switch throw NullPointerException; it does not
            // fall to default.
            WizardOrNotChooser model = (WizardOrNotChooser) steps.get(1).getModel();
            switch (model.wizardChooserType) {

                case LetMeDecide:
                    return letMeDecide(context, schemaInfoReadI, steps, activeStep);
                case TableWizard:
                    return oneTableWizard(context, babylon, schemaInfoReadI, steps, activeStep);
                case SingleHierarchy:
                    return singleHierarchyWizard(context, babylon, schemaInfoReadI, steps, activeStep);
                case SingleHierarchyMultiTable:
                    return singleHierarchyMultiTablesWizard(context, babylon, schemaInfoReadI, steps, activeStep);

                // All four current WizardChooserEnum constants have a case, so this is reached
                // only if a constant is added without one.
                default:
                    throw new CdShouldNotBeHereProgrammingException();
            }
        }
    }

    /**
     * Offers one form for a single-level hierarchy over one table. Its model lands at index 2,
     * where getModel converts it with toDimension.
     */
    private UxBuilderWizardValidation singleHierarchyWizard(
            OlapRuntimeContext context,
            CdBabylonService babylon,
            UxSchemaInfoReadI schemaInfoReadI,
            List<UxBuilderWizardStep> steps,
            int activeStep) {
        List<UxBuilderWizardStep> newSteps = new ArrayList<>();
        UxBuilderSingleHierarchy model = new UxBuilderSingleHierarchy();
        newSteps.add(
                props("multiLevelDimWizard.step.singleHierarchy", model)
        );
        return new UxBuilderWizardValidation(activeStep, newSteps);
    }

    /**
     * Same as singleHierarchyWizard, but the form lets several table ids be chosen. Its
     * toDimension keeps only the first id.
     */
    private UxBuilderWizardValidation singleHierarchyMultiTablesWizard(
            OlapRuntimeContext context,
            CdBabylonService babylon,
            UxSchemaInfoReadI schemaInfoReadI,
            List<UxBuilderWizardStep> steps,
            int activeStep) {
        List<UxBuilderWizardStep> newSteps = new ArrayList<>();
        UxBuilderSingleHierarchyMultiTables model = new UxBuilderSingleHierarchyMultiTables();
        newSteps.add(
                props("multiLevelDimWizard.step.singleHierarchyMultipleTables", model)
        );
        return new UxBuilderWizardValidation(activeStep, newSteps);
    }

    /**
     * Offers a bare OlapBuilderMultiLevelDimension to edit directly. getModel returns the index 2
     * model cast to IOlapBuilderDimensionDef, with no conversion.
     */
    private UxBuilderWizardValidation letMeDecide(
        OlapRuntimeContext context,
        UxSchemaInfoReadI schemaInfoReadI,
        List<UxBuilderWizardStep> steps,
        int activeStep
    ) {
        List<UxBuilderWizardStep> newSteps = new ArrayList<>();
        OlapBuilderMultiLevelDimension dimension = new OlapBuilderMultiLevelDimension();
        newSteps.add(dimension(dimension));
        return new UxBuilderWizardValidation(activeStep, newSteps);
    }

    /**
     * Table route. At activeStep 1 it offers the choice between a flat proposal and a table
     * analysis. From activeStep 2 on, it reads that choice from index 2 and delegates.
     */
    private UxBuilderWizardValidation oneTableWizard(
        OlapRuntimeContext context,
        CdBabylonService babylon,
        UxSchemaInfoReadI schemaInfoReadI,
        List<UxBuilderWizardStep> steps,
        int activeStep
    ) {
        if (activeStep == 1) {
            List<UxBuilderWizardStep> newSteps = new ArrayList<>();
            WizardType typeChooser = new WizardType();
            newSteps.add(
                props("multiLevelDimWizard.step.type", typeChooser, true, true).withFullWidth()
            );
            newSteps.add(more());
            return new UxBuilderWizardValidation(activeStep, newSteps);
        } else {
            WizardType model = (WizardType) steps.get(2).getModel();
            switch (model.wizardType) {
                case ProposeFlatWithoutTableAnalyze:
                    return onFlatView(context, babylon, schemaInfoReadI, steps, activeStep);
                case AnalyzeTableAndProposeHierarchies:
                    return oneAnalyzeTable(context, babylon, schemaInfoReadI, steps, activeStep);
            }
            // The switch has no default, so a wizardType matching neither case ends here. A null
            // wizardType instead throws NullPointerException in the switch.
            throw new CdShouldNotBeHereProgrammingException();
        }
    }

    /**
     * Flat branch over activeSteps 2 to 4: pick a table and whether doubles become measures, then
     * edit the generated script, then build.
     */
    private UxBuilderWizardValidation onFlatView(
        OlapRuntimeContext context,
        CdBabylonService babylon,
        UxSchemaInfoReadI schemaInfoReadI,
        List<UxBuilderWizardStep> steps,
        int activeStep
    ) {
        if (activeStep == 2) {
            List<UxBuilderWizardStep> newSteps = new ArrayList<>();
            FlatTableModel flatTable = new FlatTableModel();
            newSteps.add(
                props("multiLevelDimWizard.step.flatTable", flatTable, true)
            );
            newSteps.add(
                more()
            );
            return new UxBuilderWizardValidation(activeStep, newSteps);
        } else if (activeStep == 3) {
            // Example: if the form at index 3 holds a table id and addDoubleAsMeasures true,
            // flatScript receives that table and true. The script it returns becomes the editable
            // model at index 4.
            FlatTableModel model = (FlatTableModel) steps.get(3).getModel();
            String script =
                UxCruncherSchemaScriptParser.flatScript(
                    schemaInfoReadI.getTableOrView(model.dataTableId),
                    model.addDoubleAsMeasures
                );
            return tableDimensionBuilderStep(steps, activeStep, schemaInfoReadI, script);
        } else if (activeStep == 4) {
            // Runs getModel over the completed steps without keeping its result, then returns an
            // empty step list.
            getModel(babylon, schemaInfoReadI, steps);
            return new UxBuilderWizardValidation(activeStep, Collections.emptyList());
        }
        // Any activeStep outside 2 to 4 ends here.
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * Analyze branch, with the same three steps as onFlatView, but the script comes from crunching
     * the chosen table.
     */
    private UxBuilderWizardValidation oneAnalyzeTable(
        OlapRuntimeContext context,
        CdBabylonService babylon,
        UxSchemaInfoReadI schemaInfoReadI,
        List<UxBuilderWizardStep> steps,
        int activeStep
    ) {
        if (activeStep == 2) {
            List<UxBuilderWizardStep> newSteps = new ArrayList<>();
            // 10000 is only the initial size shown in the form. Whatever size the index 3 model
            // holds at activeStep 3 is what reaches crunchTableOrView.
            TableScanRowCount rowCount = new TableScanRowCount(10000);
            newSteps.add(
                props("multiLevelDimWizard.step.tableAnalyze", rowCount, true)
            );
            newSteps.add(
                more()
            );
            return new UxBuilderWizardValidation(activeStep, newSteps);
        } else if (activeStep == 3) {

            // crunchTableOrView returns a pair: fst is the dimensions report and snd the flat
            // report.
            TableScanRowCount model = (TableScanRowCount) steps.get(3).getModel();
            CdPair<UxCruncherSchemaScriptReport, UxCruncherFlatReport> pair =
                schemaInfoReadI.crunchTableOrView(model.dataTableId, model.size);

            UxCruncherSchemaScriptReport dimensionsReport = pair.fst;
            UxCruncherFlatReport flatReport = pair.snd;

            // The two toUxStructure strings are joined, dimensions first, by plain concatenation
            // with no separator added.
            return tableDimensionBuilderStep(
                steps,
                activeStep,
                schemaInfoReadI,
                dimensionsReport.toUxStructure() + flatReport.toUxStructure()
            );

        } else if (activeStep == 4) {
            getModel(babylon, schemaInfoReadI, steps);
            return new UxBuilderWizardValidation(activeStep, Collections.emptyList());
        }
        throw new CdShouldNotBeHereProgrammingException();
    }

    /**
     * Shared by both table branches. It wraps the script in a WizardScript form, which getModel
     * reads from index 4 together with the table form at index 3.
     */
    private UxBuilderWizardValidation tableDimensionBuilderStep(
            List<UxBuilderWizardStep> steps,
            int activeStep,
            UxSchemaInfoReadI schemaInfoReadI,
            String script) {
        List<UxBuilderWizardStep> newSteps = new ArrayList<>();
        WizardScript scriptModel = new WizardScript(script);
        newSteps.add(
            props("multiLevelDimWizard.step.dimensionBuilder", scriptModel, true)
        );
        return new UxBuilderWizardValidation(activeStep, newSteps);
    }

    /**
     * Returns the wizard's result, chosen by the route stored at index 1. LetMeDecide returns the
     * index 2 model as it is. The two single-hierarchy routes convert the index 2 form with
     * toDimension, giving one dimension each. Any other route falls through to the table path,
     * whose list size is whatever getWizardModel returns.
     */
    @Override
    public List<IOlapBuilderNamedDef> getModel(
        CdBabylonService babylon,
        UxSchemaInfoReadI schemaInfoR,
        List<UxBuilderWizardStep> steps
    ) {
        WizardOrNotChooser chooser = (WizardOrNotChooser) steps.get(1).getModel();

        if (chooser.wizardChooserType == WizardChooserEnum.LetMeDecide) {
            return Collections.singletonList(
                (IOlapBuilderDimensionDef) steps.get(2).getModel()
            );
        }

        if (chooser.wizardChooserType == WizardChooserEnum.SingleHierarchy) {
            UxBuilderSingleHierarchy props = (UxBuilderSingleHierarchy) steps.get(2).getModel();
            return Collections.singletonList(
                    props.toDimension()
            );
        }

        if (chooser.wizardChooserType == WizardChooserEnum.SingleHierarchyMultiTable) {
            UxBuilderSingleHierarchyMultiTables props = (UxBuilderSingleHierarchyMultiTables) steps.get(2).getModel();
            return Collections.singletonList(
                    props.toDimension()
            );
        }

        // Casting to the abstract Table accepts both FlatTableModel and TableScanRowCount; only
        // dataTableId is needed from either.
        Table table = (Table) steps.get(3).getModel();
        WizardScript model = (WizardScript) steps.get(4).getModel();
        return UxCruncherSchemaScriptParser
            .getWizardModel(babylon, schemaInfoR, table.dataTableId, model.script);
    }

    /**
     * getModel tests three of these constants by name and sends any other, TableWizard today, to
     * the table path, so a new constant would also go there.
     */
    public enum WizardChooserEnum {
        SingleHierarchyMultiTable, SingleHierarchy, TableWizard, LetMeDecide
    }

    /**
     * Picks the table branch in oneTableWizard: analysis goes to oneAnalyzeTable, flat to
     * onFlatView.
     */
    public enum KindWizardEnum {
        AnalyzeTableAndProposeHierarchies, ProposeFlatWithoutTableAnalyze
    }

    /**
     * Form model for the first step. Its property descriptor names the field wizardChooserType,
     * which the outer class reads directly.
     */
    public static class WizardOrNotChooser implements UxAutomodel {
        public static final CdProperty type = new CdReadWriteProperty(WizardOrNotChooser.class, "wizardChooserType", true) {
            @Override
            public Class<?> getTypeForDefaultEditor() {
                return CdUiEnums.CdEnumActionable.class;
            }
        };
        private UxBuilderMultiLevelDimensionWizard.WizardChooserEnum wizardChooserType;
    }

    /**
     * Form model for the table branch choice. Its descriptor names the field wizardType, which
     * oneTableWizard reads directly.
     */
    public static class WizardType implements UxAutomodel {
        public static final CdProperty type = new CdReadWriteProperty(WizardType.class, "wizardType", true) {
            @Override
            public Class<?> getTypeForDefaultEditor() {
                return CdUiEnums.CdEnumActionable.class;
            }
        };
        private UxBuilderMultiLevelDimensionWizard.KindWizardEnum wizardType;
    }

    /**
     * Common base that lets getModel read dataTableId from index 3 without knowing which table
     * branch ran. DATA_VIEW reports its type as OlapBuilderTabularDataXmlIdentifier.
     */
    public static abstract class Table implements UxAutomodel {
        public static final CdProperty DATA_VIEW = new CdReadWriteProperty(Table.class, "dataTableId") {
            @Override
            public Class<?> getType() {
                return OlapBuilderTabularDataXmlIdentifier.class;
            }
        };
        protected String dataTableId;
    }

    /**
     * Form for the analyze branch. size is passed to crunchTableOrView as its second argument,
     * after the table id.
     */
    public static class TableScanRowCount extends Table {
        public static final CdProperty SIZE = new CdReadWriteProperty(TableScanRowCount.class, "size", true);
        private int size;

        public TableScanRowCount() {
        }

        public TableScanRowCount(int size) {
            this.size = size;
        }
    }

    /**
     * Form for the flat branch. addDoubleAsMeasures is passed to flatScript as its second
     * argument.
     */
    public static class FlatTableModel extends Table {
        public static final CdProperty ADDDOUBLEASMEASURES = new CdReadWriteProperty(FlatTableModel.class, "addDoubleAsMeasures", true);
        private boolean addDoubleAsMeasures;
    }

    /**
     * Holds the generated script for editing, with an editor typed as CdJson. getModel passes the
     * script, as edited, to getWizardModel.
     */
    public static class WizardScript implements UxAutomodel {
        public static final CdProperty type = new CdReadWriteProperty(WizardScript.class, "script", true) {
            @Override
            public Class<?> getTypeForDefaultEditor() {
                return CdJson.class;
            }
        };
        private String script;

        public WizardScript(String script) {
            this.script = script;
        }

        public WizardScript() {
        }
    }
}
