/*
 * Declares the built-in cell properties as shared constants. Each is an OlapCellProperty with a
 * display name, an XMLA name and an XMLA type, and some override how the property is recognised,
 * evaluated or turned into a value holder. Evaluation receives a GFCellPropertyEvalContext plus
 * the cell's own value, and the derived style and formatted values read other properties through
 * the context's getCellPropertyValue lookup. Two fixed, ordered lists group properties, and a
 * private helper evaluates a property only when the context defines it.
 */
package rallemex.iccube.olap.entity.properties.cell;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.mdx.CdMdxColorUtils;
import rallemex.iccube.olap.entity.scalar.OlapNumericEntity;
import rallemex.iccube.olap.entity.scalar.OlapScalarEntity;
import rallemex.iccube.olap.entity.scalar.OlapStringEntity;
import rallemex.iccube.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.iccube.olap.eval.instr.OlapInstr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapIntrinsicCellProperties
{
    public static final OlapCellProperty ACTION_TYPE = new OlapCellProperty("ActionType", "ACTION_TYPE", CdXmlaSchemaType.DBTYPE_UI4);
    public static final OlapCellProperty BACK_COLOR = new OlapCellProperty("BackColor", "BACK_COLOR", CdXmlaSchemaType.DBTYPE_UI4);
    /**
     * Ignores both the cell value and any defined expression: the result is the context's cell
     * ordinal, wrapped as a numeric entity with this property's XMLA type.
     */
    public static final OlapCellProperty CELL_ORDINAL = new OlapCellProperty("CellOrdinal", "CELL_ORDINAL", CdXmlaSchemaType.DBTYPE_UI4, true) {
        @Override
        public boolean isCellOrdinal() {
            return true;
        }

        @Override
        public OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
            return new OlapNumericEntity(getXmlaType(), context.getCellOrdinal());
        }
    };
    public static final OlapCellProperty ICC_CLASS_NAME = new OlapCellProperty("className", "className", CdXmlaSchemaType.DBTYPE_WSTR);
    public static final OlapCellProperty FONT_FLAGS = new OlapCellProperty("FontFlags", "FONT_FLAGS", CdXmlaSchemaType.DBTYPE_I4);
    public static final OlapCellProperty FONT_NAME = new OlapCellProperty("FontName", "FONT_NAME", CdXmlaSchemaType.DBTYPE_WSTR);
    public static final OlapCellProperty FONT_SIZE = new OlapCellProperty("FontSize", "FONT_SIZE", CdXmlaSchemaType.DBTYPE_UI2);
    public static final OlapCellProperty FORE_COLOR = new OlapCellProperty("ForeColor", "FORE_COLOR", CdXmlaSchemaType.DBTYPE_UI4);
    /**
     * A value given for style directly wins. Otherwise CSS declarations are assembled from the
     * back colour, font flags, font name, font size and fore colour, each evaluated through
     * getValue against the same cell. A numeric back colour plus flags 3 gives
     * background-color:<hex>;font-weight:bold;font-style:italic;. When none of them produce
     * anything the result is null, not an empty string.
     */
    public static final OlapCellProperty ICC_STYLE = new OlapCellProperty("style", "style", CdXmlaSchemaType.DBTYPE_WSTR) {
        @Override
        public @Nullable OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
            OlapScalarEntity style = super.eval(context, cellValue);
            if (style != null)
                return style;

            OlapScalarEntity backColor = getValue(context, cellValue, BACK_COLOR);
            OlapScalarEntity fontFlag = getValue(context, cellValue, FONT_FLAGS);
            OlapScalarEntity fontName = getValue(context, cellValue, FONT_NAME);
            OlapScalarEntity fontSize = getValue(context, cellValue, FONT_SIZE);
            OlapScalarEntity fontColor = getValue(context, cellValue, FORE_COLOR);

            String cssStyle = "";
            // Colours count only when they evaluate to a numeric entity, whose int is rendered by
            // CdMdxColorUtils.hexValue; a string colour is skipped.
            if (backColor instanceof OlapNumericEntity color) {
                String asText = CdMdxColorUtils.hexValue(color.intValue());
                cssStyle += "background-color:" + asText + ";";
            }
            // The flags are parsed from the entity's text as an int, and each low bit adds one
            // declaration: 1 bold, 2 italic, 4 underline, 8 line-through, so 5 gives bold plus
            // underline. Text that is not an integer adds nothing, and the later properties are
            // still applied.
            if (fontFlag != null) {
                try {
                    int flag = Integer.parseInt(fontFlag.toString());
                    if ((flag & 0x01) != 0)
                        cssStyle += "font-weight:bold;";
                    if ((flag & 0x02) != 0)
                        cssStyle += "font-style:italic;";
                    if ((flag & 0x04) != 0)
                        cssStyle += "text-decoration:underline;";
                    if ((flag & 0x08) != 0)
                        cssStyle += "text-decoration:line-through;";
                }
                catch (NumberFormatException ignore) {
                    // non-numeric flags are ignored
                }
            }
            // Name and size are inserted as the entities' text, so a size whose text is 12 becomes
            // font-size:12px; and the name is wrapped in single quotes.
            if (fontName != null)
                cssStyle += "font-family:'" + fontName + "';";

            if (fontSize != null)
                cssStyle += "font-size:" + fontSize + "px;";

            if (fontColor instanceof OlapNumericEntity color) {
                String asText = CdMdxColorUtils.hexValue(color.intValue());
                cssStyle += "color:" + asText + ";";
            }
            if (cssStyle.isEmpty())
                return null;

            return new OlapStringEntity<>(cssStyle);
        }
    };
    /**
     * Defined expressions for this property are held by OlapFormatStringMdxCellPropertyValue
     * rather than the default value class.
     */
    public static final OlapCellProperty FORMAT_STRING = new OlapCellProperty("FormatString", "FORMAT_STRING", CdXmlaSchemaType.DBTYPE_WSTR) {
        @Override
        public boolean isFormatString() {
            return true;
        }

        @Override
        public OlapCellPropertyValue createValue(String expression, OlapInstr value) {
            return new OlapFormatStringMdxCellPropertyValue(this, expression, value);
        }
    };
    /**
     * A defined LANGUAGE expression is held by OlapLanguageMdxCellPropertyValue, which turns the
     * evaluated number or string into a language identifier or fails.
     */
    public static final OlapCellProperty LANGUAGE = new OlapCellProperty("Language", "LANGUAGE", CdXmlaSchemaType.DBTYPE_UI4) {
        @Override
        public OlapCellPropertyValue createValue(String expression, OlapInstr value) {
            return new OlapLanguageMdxCellPropertyValue(this, expression, value);
        }
    };
    /**
     * The cell's own formatted text is preferred. Only when the cell is null or carries none is
     * FORMAT_STRING looked up and passed to OlapFormatStringHelper.format, even if that lookup
     * returns null.
     */
    public static final OlapCellProperty FORMATTED_VALUE = new OlapCellProperty("FmtValue", "FORMATTED_VALUE", CdXmlaSchemaType.DBTYPE_WSTR, true) {
        @Override
        public boolean isFormattedValue() {
            return true;
        }

        @Override
        public @Nullable OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
            String fv = cellValue == null ? null : cellValue.getFormattedValue();
            if (fv != null)
                return new OlapStringEntity<>(fv);

            OlapCellPropertyValue formatStringValue = context.getCellPropertyValue(FORMAT_STRING);
            return OlapFormatStringHelper.format(context, formatStringValue, cellValue);
        }
    };
    /**
     * Differs from FORMATTED_VALUE only when the cell has no formatted text and no FORMAT_STRING
     * is defined: it then returns null without calling the helper.
     */
    public static final OlapCellProperty FORMATTED_VALUE_EX = new OlapCellProperty("FmtValueEx", "FORMATTED_VALUE_EX", CdXmlaSchemaType.DBTYPE_WSTR, true) {
        @Override
        public boolean isFormattedValueEx() {
            return true;
        }

        @Override
        public @Nullable OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
            String fv = cellValue == null ? null : cellValue.getFormattedValue();
            if (fv != null)
                return new OlapStringEntity<>(fv);

            OlapCellPropertyValue formatStringValue = context.getCellPropertyValue(FORMAT_STRING);
            if (formatStringValue != null)
                return OlapFormatStringHelper.format(context, formatStringValue, cellValue);

            return null;
        }
    };
    public static final OlapCellProperty UPDATEABLE = new OlapCellProperty("Updateable", "UPDATEABLE", CdXmlaSchemaType.DBTYPE_UI4);
    /**
     * Returns the cell value unchanged, null included.
     */
    public static final OlapCellProperty VALUE = new OlapCellProperty("Value", "VALUE", CdXmlaSchemaType.DBTYPE_VARIANT, true) {
        @Override
        public boolean isValue() {
            return true;
        }

        @Override
        public @Nullable OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
            return cellValue;
        }
    };

    /**
     * Both lists are copies wrapped unmodifiable, so add or remove throws
     * UnsupportedOperationException; entries keep the order written.
     */
    public static final List<OlapCellProperty> DEFAULT = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
            VALUE,
            FORMATTED_VALUE,
            CELL_ORDINAL
    )));

    public static final List<OlapCellProperty> DEFAULT_EX = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(
            CELL_ORDINAL,
            VALUE,
            FORMATTED_VALUE_EX,
            FORMAT_STRING,
            BACK_COLOR,
            FORE_COLOR
    )));

    /**
     * An undefined property yields null, so an unset colour or font setting is just left out of
     * the style.
     */
    private static @Nullable OlapScalarEntity getValue(GFCellPropertyEvalContext context, OlapScalarEntity cellValue, OlapCellProperty property) {
        OlapCellPropertyValue prop = context.getCellPropertyValue(property);
        if (prop == null)
            return null;

        return prop.eval(context, cellValue);
    }
}
