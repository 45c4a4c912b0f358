/*
 * Line table that stores its column separator, comment marker and header flag on the instance and
 * exposes them through getters and setters. The single-name constructor picks "," and "#" and
 * expects a header. Validation checks for non-empty data given the header flag, and a column
 * refresh on update is always requested.
 */
package rallemex.iccube.builder.datasource.file;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.datasource.OlapBuilderAbstractConnection;
import rallemex.iccube.builder.model.def.IOlapBuilderDataSource;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.validation.OlapBuilderNonEmptyDataTableValidator;
import rallemex.iccube.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * @param <CONNECTION> The type of connection that is used by this Data Table and its Data Source.
 */
public abstract class OlapBuilderLineDataTable<
				CONNECTION extends OlapBuilderAbstractConnection>
		extends OlapBuilderBaseLineDataTable<CONNECTION> {

	public static final CdProperty COLUMN_SEPARATOR = new CdReadWriteProperty(OlapBuilderLineDataTable.class, "columnSeparator");
	public static final CdProperty COMMENT_MARKER = new CdReadWriteProperty(OlapBuilderLineDataTable.class, "commentMarker");

	/** For JAXB */
	protected OlapBuilderLineDataTable() {
	}

	protected OlapBuilderLineDataTable(String name, String columnSeparator, String commentMarker, boolean withHeader) {
		super(name);
		this.commentMarker = commentMarker;
		this.columnSeparator = columnSeparator;
		this.withHeader = withHeader;
	}

	/** Uses "," as column separator and "#" as comment marker. */
	public OlapBuilderLineDataTable(String name) {
		this(name, ",", "#", true /* withHeader */);
	}

	/**
	 * Optional and nullable, unlike columnSeparator, which the XML requires.
	 */
	@XmlElement(required = false)
	@Nullable
	private String commentMarker;

	@Override
	@Nullable
	public String getCommentMarker() {
		return commentMarker;
	}

	public void setCommentMarker(String commentMarker) {
		this.commentMarker = commentMarker;
	}

	@XmlElement(required = true)
	private String columnSeparator;

	@Override
	public String getColumnSeparator() {
		return columnSeparator;
	}

	public void setColumnSeparator(String columnSeparator) {
		this.columnSeparator = columnSeparator;
	}

	@Override
	public String getArrayValueSeparator() {
		// Picks a separator for array values inside a cell that differs from the column separator:
		// ";" when columns use ",", and "," otherwise, so a tab-separated table, for example, gets
		// "," for arrays.
		return ",".equals(getColumnSeparator()) ? ";" : ",";
	}

	/**
	 * Defaults to true; the field itself carries no XML binding.
	 */
	@XmlTransient
	private boolean withHeader = true;

	@Override
	public boolean isWithHeader() {
		return withHeader;
	}

	public void setWithHeader(boolean withHeader) {
		this.withHeader = withHeader;
	}

	@Override
	public OlapBuilderValidator<IOlapBuilderDataSource<CONNECTION>, IOlapBuilderDataTableDef<CONNECTION>> getValidator() {
		// The validator receives the header flag as it stands when getValidator is called.
		return new OlapBuilderNonEmptyDataTableValidator<>(withHeader);
	}

	@Override
	public boolean isRefreshColumnOnUpdate(IOlapBuilderDataTableDef newTable) {
		return true;
	}

}
