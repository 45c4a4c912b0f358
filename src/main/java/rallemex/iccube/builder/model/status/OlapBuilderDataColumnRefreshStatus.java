/*
 * Status record for one data column during a refresh, holding the column type before and after.
 * Unset types are reported by the getters as the text "null", so callers always get a non-null
 * string to show or compare.
 */
package rallemex.iccube.builder.model.status;

import org.jetbrains.annotations.Nullable;

public class OlapBuilderDataColumnRefreshStatus extends OlapBuilderBaseRefreshStatus
{
    @Nullable
    private String typeFrom; // oldType

    @Nullable
    private String typeTo; // newType

    public OlapBuilderDataColumnRefreshStatus(String name)
    {
        super(name);
    }
        
    public String getTypeFrom()
    {
        // A missing type and a type actually stored as "null" return the same value here.
        return this.typeFrom == null ? "null" : this.typeFrom;
    }
    
    public void setTypeFrom(String typeFrom)
    {
        this.typeFrom = typeFrom;
    }
    
    public String getTypeTo()
    {
        return this.typeTo == null ? "null" : this.typeTo;
    }
    
    public void setTypeTo(String typeTo)
    {
        this.typeTo = typeTo;
    }
    
}
