/*
 * Write-once holder for a node: it can be handed out before the node exists, must be set exactly
 * once, and throws if read before being set or set a second time.
 */
package rallemex.iccube.olap.eval.execinstr.gf.nodes;

/**
 * <code>GFNodeRef</code>
 */
public class GFNodeRef {

    private GFNode referenced;

    public GFNode getReferenced() {
        if( null == referenced ) {
            throw new RuntimeException( "internal error: missing referenced node" );
        }
        return referenced;
    }

    public void setReferenced( GFNode referenced ) {
        if( null != this.referenced ) {
            throw new RuntimeException( "internal error: duplicated referenced node" );
        }
        this.referenced = referenced;
    }

}
