/*
 * Adds time wizard rules on top of the general dimension checks. With the internal table, both
 * from and to dates are required. Whenever both dates are set, from must be strictly before to.
 * Without the internal table, a data view and a date-typed time column are required.
 */
package rallemex.iccube.builder.model.validation;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.model.def.IOlapBuilderCubeDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.iccube.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.iccube.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.iccube.builder.model.impl.dimension.OlapBuilderTimeWizardDimension;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDateTime;

public class OlapBuilderTimeWizardDimensionValidator<T extends IOlapBuilderHierarchyDef> extends OlapBuilderDimensionValidator<T> {

  @Override
  protected void doValidate( OlapBuilderValidationContext context, @Nullable IOlapBuilderCubeDef cube, IOlapBuilderDimensionDef dimension ) {
    super.doValidate( context, cube, dimension );

    // The cast assumes this validator is only applied to time wizard dimensions.
    OlapBuilderTimeWizardDimension dim = (OlapBuilderTimeWizardDimension) dimension;
    LocalDateTime fromDate = dim.getFrom();
    LocalDateTime toDate = dim.getTo();

    if( dim.useInternalTable() ) {
      validateNotNullField( context, OlapBuilderTimeWizardDimension.FROM, fromDate );
      validateNotNullField( context, OlapBuilderTimeWizardDimension.TO, toDate );
    }

    if( fromDate != null && toDate != null ) {
      // Equal dates fail too, so from 2020-01-01T00:00 with the same to value is reported.
      if( fromDate.isAfter( toDate ) || fromDate.equals( toDate ) ) {
        context.addError( OlapBuilderErrorCode.TIME_DIMENSION_FROM_AFTER_TO_DATE, fromDate.toString(), toDate.toString() );
      }
    }

    if( !dim.useInternalTable() ) {
      IOlapBuilderDataColumnDef column = dim.getTimeWizardColumn();

      validateNotNullField( context, OlapBuilderTimeWizardDimension.DATA_VIEW, dim.getDataView() );
      validateNotNullField( context, OlapBuilderTimeWizardDimension.TIME_COLUMN, column );

      // A null column was already reported as missing above, so the type check only runs on a
      // present column.
      if( column != null && !column.getType().isDateType() ) {
        context.addError( OlapBuilderTimeWizardDimension.TIME_COLUMN, OlapBuilderErrorCode.TIME_DIMENSION_COLUMN_TYPE_ERROR, column.getType().getShortName() );
      }
    }
  }

}
