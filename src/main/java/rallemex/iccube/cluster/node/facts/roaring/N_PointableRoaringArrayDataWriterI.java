/*
 * Collects bit positions into one growing container for the current high-16-bit key, and flushes
 * that container when a position arrives under a different key. The flush passes the container
 * through the caller's converter and hands the int result, with the key, to addImmutableContainer.
 * A key that comes back later starts a fresh container rather than reopening the old one.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import java.util.function.Function;

import org.roaringbitmap.buffer.MappeableArrayContainer;

public interface N_PointableRoaringArrayDataWriterI {
    void addImmutableContainer( int magic, char key );

    default void setBit( Function<N_RoaringMappableContainer,Integer> toImmutableContainer, N_RoaringMappableContainer mutableContainer, int pos ) {
        // The high 16 bits pick the container and the low 16 bits are the value stored in it, e.g.
        // pos 0x00030005 gives key 3 and low value 5.
        char posKey=(char)( pos >>> 16 );

        // Only a non-empty container under another key is flushed; clearing it to null makes the
        // next block start a new array container for posKey.
        if ( !mutableContainer.isEmpty() && mutableContainer.getKey() != posKey ) {
            addImmutableContainer( toImmutableContainer.apply( mutableContainer ), mutableContainer.getKey() );
            mutableContainer.setContainer( null );
        }

        if ( mutableContainer.getContainer() == null ) {
            mutableContainer.setKey( posKey );
            mutableContainer.setContainer( new MappeableArrayContainer() );
        }

        // add can return a different container type, such as a bitmap once an array container
        // grows large, so the result must be stored back.
        mutableContainer.setContainer( mutableContainer.getContainerEx().add( (char)pos ) );
    }
}
