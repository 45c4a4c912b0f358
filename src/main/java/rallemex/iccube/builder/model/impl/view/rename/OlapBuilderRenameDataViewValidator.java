/*
 * Validates a rename view's new names after the base view checks have run. It reports names that
 * appear more than once. It also reports names that collide with a selected underlying column that
 * is not itself renamed. Without a names list, only the base checks apply.
 */
package rallemex.iccube.builder.model.impl.view.rename;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderNamedDef;
import rallemex.iccube.builder.model.def.IOlapBuilderSchemaDef;
import rallemex.iccube.builder.model.validation.OlapBuilderValidationContext;
import rallemex.iccube.builder.model.validation.view.OlapBuilderBaseDataViewValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class OlapBuilderRenameDataViewValidator extends OlapBuilderBaseDataViewValidator<OlapBuilderRenameDataView> {
    @Override
    protected void doValidate(OlapBuilderValidationContext context,
                              IOlapBuilderSchemaDef schemaDef,
                              final OlapBuilderRenameDataView view) {
        super.doValidate(context, schemaDef, view);

        final List<String> names = view.getNewNames();
        if (names == null) {
            return;
        }
        // A set smaller than the list means at least one name repeats.
        final Set<String> newNames = new HashSet<>(names);

        List<IOlapBuilderDataColumnDef> columnsToRename = view.getColumnsDefs();

        if (newNames.size() != view.getNewNames().size()) {
            Set<String> uniques = new HashSet<>();
            // uniques.add returns false on the second and later occurrences, so ["a", "b", "a",
            // "a"] reports ["a", "a"].
            List<String> duplicatedNames = view.getNewNames().stream().filter(e -> !uniques.add(e)).collect(
                    Collectors.toList());

            context.addError(OlapBuilderRenameDataView.NEW_NAMES, OlapBuilderErrorCode.RENAME_VIEW_NEW_NAMES_NOT_UNIQUE, duplicatedNames.toString());
        }

        List<IOlapBuilderDataColumnDef> underlyingColumns = view.getDirectUnderlying().getSelectedColumns();
        // Works on a copy so removeAll leaves the list returned by getSelectedColumns untouched;
        // columns equal to any renamed column are dropped.
        List<IOlapBuilderDataColumnDef> notChangingColumns = new ArrayList<>(underlyingColumns);
        notChangingColumns.removeAll(columnsToRename);

        Set<String> notChangingNames = notChangingColumns.stream().map(IOlapBuilderNamedDef::getName)
                .collect(Collectors.toSet());

        // keep only the new names clashing with a column that is not renamed
        newNames.removeIf(name -> !notChangingNames.contains(name));
        // Renaming a to b while b keeps its name leaves {b} and reports it. Renaming a to b and b
        // to a reports nothing, since neither keeps its old name.
        if (!newNames.isEmpty()) {
            context.addError(OlapBuilderErrorCode.RENAME_VIEW_NAME_COL, newNames.toString());
        }
    }
}
