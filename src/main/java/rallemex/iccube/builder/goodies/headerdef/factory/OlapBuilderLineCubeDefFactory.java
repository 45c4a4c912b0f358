/*
 * Adds line-file settings to the data-source cube factory: each facts or dimension definition
 * carries a column separator and a comment marker. validate runs at the start of every cube build.
 * It fills missing values with defaults in place and records errors for unusable values.
 * Subclasses expose their definitions through getDefinitions. FactsDefinitionLine and
 * DimensionDefinitionLine are the JAXB-mapped implementations that add these two fields to the
 * plain definitions.
 */
package rallemex.iccube.builder.goodies.headerdef.factory;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorManager;
import rallemex.iccube.builder.goodies.headerdef.OlapBuilderXmlDefinitionDimensionInfo;
import rallemex.iccube.builder.model.def.IOlapBuilderConnection;
import rallemex.iccube.builder.model.impl.OlapBuilderBaseDataSource;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class OlapBuilderLineCubeDefFactory<CONNECTION extends IOlapBuilderConnection,
        DATASOURCE extends OlapBuilderBaseDataSource<CONNECTION>> extends
        OlapBuilderDataSourceCubeDefFactory<CONNECTION, DATASOURCE> {
    public static final String DEFAULT_COLUMN_SEPARATOR = ",";
    public static final String DEFAULT_COMMENT_MARKER = "#";
    /**
     * Neither the separator nor the marker may occur in this string. The check is substring
     * containment, so ".", "@" or a run such as "()" is rejected, while "," and ";" pass.
     */
    public static final String RESERVED_SYMBOLS = "[].()@<>";

    protected OlapBuilderLineCubeDefFactory() {
    }

    public OlapBuilderLineCubeDefFactory(String cubeName, String cubeDescription, boolean aggregateDataSourceFacts) {
        super(cubeName, cubeDescription, aggregateDataSourceFacts);
    }

    @Override
    protected void validate(OlapBuilderErrorManager errorManager) {
        List<IFileLineDefinition> definitions = getDefinitions();
        for (IFileLineDefinition entityDefinition : definitions) {
            // A null or empty separator becomes ",", so the reserved-symbol check below never
            // receives null for it.
            if (StringUtils.isEmpty(entityDefinition.getColumnSeparator())) {
                entityDefinition.setColumnSeparator(DEFAULT_COLUMN_SEPARATOR);
            }
            // The identical-values check only runs when a marker was given. For example, separator
            // ";" with marker ";" records COLUMN_SEPARATOR_AND_COMMENT_MARKER_ARE_IDENTICAL.
            if (StringUtils.isEmpty(entityDefinition.getCommentMarker())) {
                entityDefinition.setCommentMarker(DEFAULT_COMMENT_MARKER);
            } else if (StringUtils.isNotEmpty(entityDefinition.getColumnSeparator()) &&
                    entityDefinition.getColumnSeparator().equals(entityDefinition.getCommentMarker())) {
                errorManager.addError(OlapBuilderErrorCode.COLUMN_SEPARATOR_AND_COMMENT_MARKER_ARE_IDENTICAL);
            }
            // For example, a separator of "." is found in RESERVED_SYMBOLS, so
            // INVALID_COLUMN_SEPARATOR is recorded.
            if (RESERVED_SYMBOLS.contains(entityDefinition.getColumnSeparator())) {
                errorManager.addError(OlapBuilderErrorCode.INVALID_COLUMN_SEPARATOR);
            }
            // By this point the marker is never empty, since a missing one was set to "#", which
            // is not reserved.
            if (RESERVED_SYMBOLS.contains(entityDefinition.getCommentMarker())) {
                errorManager.addError(OlapBuilderErrorCode.INVALID_COMMENT_MARKER);
            }
        }
    }

    /**
     * validate changes each returned definition in place; an empty list makes validation do
     * nothing.
     */
    protected abstract List<IFileLineDefinition> getDefinitions();

    /**
     * Shared view of the facts and dimension line definitions, so validate can default and check
     * both in the same way.
     */
    protected interface IFileLineDefinition {
        String getColumnSeparator();

        String getCommentMarker();

        void setColumnSeparator(String columnSeparator);

        void setCommentMarker(String commentMarker);
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FactsDefinitionLine extends FactsDefinition implements IFileLineDefinition {
        /**
         * Property descriptors naming the two line-setting fields of this class.
         */
        public static final CdProperty COLUMN_SEPARATOR =
                new CdReadWriteProperty(FactsDefinitionLine.class, "columnSeparator");
        public static final CdProperty COMMENT_MARKER =
                new CdReadWriteProperty(FactsDefinitionLine.class, "commentMarker");

        @XmlElement(name = "columnSeparator", required = true)
        protected String columnSeparator;

        @XmlElement(name = "commentMarker", required = false)
        protected String commentMarker;

        public FactsDefinitionLine() {
        }

        public FactsDefinitionLine(String fileName) {
            // Uses the defaults, "," as separator and "#" as marker.
            this(fileName, DEFAULT_COLUMN_SEPARATOR, DEFAULT_COMMENT_MARKER);
        }

        public FactsDefinitionLine(String fileName, String columnSeparator, String commentMarker) {
            super(fileName);
            this.columnSeparator = columnSeparator;
            this.commentMarker = commentMarker;
        }

        @Override
        public String getColumnSeparator() {
            return columnSeparator;
        }

        @Override
        public String getCommentMarker() {
            return commentMarker;
        }

        @Override
        public void setColumnSeparator(String columnSeparator) {
            this.columnSeparator = columnSeparator;
        }

        @Override
        public void setCommentMarker(String commentMarker) {
            this.commentMarker = commentMarker;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DimensionDefinitionLine extends DimensionDefinition implements IFileLineDefinition {
        @XmlElement(name = "columnSeparator", required = true)
        protected String columnSeparator;

        @XmlElement(name = "commentMarker", required = false)
        protected String commentMarker;

        public DimensionDefinitionLine() {
        }

        public DimensionDefinitionLine(OlapBuilderXmlDefinitionDimensionInfo dimensionInfo, String columnSeparator,
                                       String commentMarker) {
            super(dimensionInfo);
            this.columnSeparator = columnSeparator;
            this.commentMarker = commentMarker;
        }

        @Override
        public String getColumnSeparator() {
            return columnSeparator;
        }

        @Override
        public String getCommentMarker() {
            return commentMarker;
        }

        @Override
        public void setColumnSeparator(String columnSeparator) {
            this.columnSeparator = columnSeparator;
        }

        @Override
        public void setCommentMarker(String commentMarker) {
            this.commentMarker = commentMarker;
        }
    }
}
