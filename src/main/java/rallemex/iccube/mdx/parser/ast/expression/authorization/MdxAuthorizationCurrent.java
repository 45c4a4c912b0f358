package rallemex.iccube.mdx.parser.ast.expression.authorization;

import rallemex.iccube.olap.entity.OlapEntity;
import rallemex.iccube.olap.entity.dimension.OlapDimension;
import rallemex.iccube.olap.entity.hierarchy.OlapHierarchy;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * 
 * When an authorization is declared at the level of a dimension or an hierarchy
 * some current (like $current, $currentDimension or $currentHierarchy) entity 
 * are involved. This map will contain those elements (keys are case insensitive).
 * 
 */
public class MdxAuthorizationCurrent {
    
    /**
     * Keys are stored lower-cased so lookups ignore case.
     */
    private final Map<String, OlapEntity> currents;
    
    private MdxAuthorizationCurrent(Map<String, OlapEntity> currents) {
        this.currents = currents;
    }
    
    /**
     * "$current" and "$currentHierarchy" both resolve to the hierarchy, not the dimension.
     */
    public static MdxAuthorizationCurrent create(OlapDimension currentDimension, OlapHierarchy currentHierarchy) {
        Map<String, OlapEntity> currents = new HashMap<>();
        currents.put("$currentDimension".toLowerCase(), currentDimension);
        currents.put("$currentHierarchy".toLowerCase(), currentHierarchy);
        currents.put("$current".toLowerCase(), currentHierarchy);
        
        return new MdxAuthorizationCurrent(currents);
    }
    
    @Nullable
    public OlapEntity lookupCurrent(String key) {
        // Lower-cases the key to match the stored keys; a null key throws, and an unknown key
        // returns null.
        return currents.get(key.toLowerCase());
    }

}
