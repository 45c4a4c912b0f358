/*
 * Identifies the client calling an XMLA endpoint from the last path segment of the request URI,
 * falling back to Generic. sizeOf computes the shallow size once, on its first call, and keeps it
 * in a static field shared by all constants. toResultStoreKey returns the constant itself.
 */
package rallemex.common.xmla;

import rallemex.common.system.CdRamUsageEstimator;

public enum CdXmlaCaller
{
    ic3,
    Generic,
    JaspersoftStudioProfessional,
    Tableau,
    PowerBI;

    private static long SHALLOW_SIZE_OF = -1L;

    /**
     * Uses the text after the last "/": "/xmla/Tableau" gives "Tableau". A URI with no slash is
     * matched whole. Matching is exact and case-sensitive, so "tableau" gives Generic.
     */
    public static CdXmlaCaller fromHttpURI(String uri)
    {
        int pos = uri.lastIndexOf("/");
        String caller = uri.substring(pos + 1);
        CdXmlaCaller result;
        switch (caller)
        {
            case "ic3":
                result = ic3;
                break;
            case "JaspersoftStudioProfessional":
                result = JaspersoftStudioProfessional;
                break;
            case "Tableau":
                result = Tableau;
                break;
            case "PowerBI":
                result = PowerBI;
                break;
            default:
                result = Generic;
                break;
        }
        return result;
    }

    public long sizeOf()
    {
        return SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    }

    public CdXmlaCaller toResultStoreKey()
    {
        return this;
    }
}
