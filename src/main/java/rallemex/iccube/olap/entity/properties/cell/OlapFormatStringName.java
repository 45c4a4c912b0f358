/*
 * Standard named formats, each with its display name and an Excel data format. fromStandardName
 * maps a display name to its constant.
 */
package rallemex.iccube.olap.entity.properties.cell;

import org.jetbrains.annotations.Nullable;

public enum OlapFormatStringName {

    /**
     * The Excel data format is null for the boolean styles and for ElapsedMillis.
     */
    Fixed("Fixed", "0.00"),
    Percent("Percent", "0.00%"),
    Standard("Standard", "#,##0.00"),
    Currency("Currency", "$#,##0.00"),
    Scientific("Scientific", "0.00E+00"),
    Yes_No("Yes/No", null),
    On_Off("On/Off", null),
    True_False("True/False", null),
    ElapsedMillis("ElapsedMillis", null);

    private final String formatName;

    @Nullable
    private final String excelDataFormat;

    OlapFormatStringName(String formatName, @Nullable String excelDataFormat) {
        this.formatName = formatName;
        this.excelDataFormat = excelDataFormat;
    }

    @Nullable
    public String getExcelDataFormat() {
        return excelDataFormat;
    }

    /**
     * Matches the display name ignoring case, so "yes/no" gives Yes_No but "Yes_No" gives null;
     * null input also gives null.
     */
    @Nullable
    public static OlapFormatStringName fromStandardName(@Nullable String name) {
        if (name == null)
            return null;

        for (OlapFormatStringName fsName : OlapFormatStringName.values()) {
            if (fsName.formatName.equalsIgnoreCase(name))
                return fsName;
        }

        // The name does not match any of the registered OlapFormatStringName enum
        return null;
    }
}
