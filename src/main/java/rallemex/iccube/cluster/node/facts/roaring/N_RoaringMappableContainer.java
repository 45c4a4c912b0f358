/*
 * Pairs a 16-bit key with a nullable roaring container, where null means empty. It is written to
 * and read from backup streams as a type ordinal byte, a char key, an int length and a
 * little-endian payload, and restore must read in that same order. The static serialize builds a
 * compact form: a 2-byte total length, a 1-byte type and the payload. deserialize turns a magic
 * number back into a container through the immutable-container store.
 */
package rallemex.iccube.cluster.node.facts.roaring;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.iccube.cluster.node.backup.N_BackupContext;
import rallemex.iccube.cluster.node.backup.N_RestoreContext;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;
import rallemex.iccube.cluster.shared.backup.S_BackupOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.Nullable;
import org.roaringbitmap.buffer.MappeableContainer;

public class N_RoaringMappableContainer {
    private static long SHALLOW_SIZE_OF=-1;

    private char key;
    @Nullable
    private MappeableContainer container;

    public N_RoaringMappableContainer() {
    }

    public N_RoaringMappableContainer( @Nullable MappeableContainer container, char key ) {
        this.container=container;
        this.key=key;
    }

    public long sizeOf() {
        // Shallow size is measured once per class; the container's own estimated size is added
        // when one is present.
        long size=SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : ( SHALLOW_SIZE_OF=CdRamUsageEstimator.shallowSizeOf( this ) );

        size+=container != null ? N_MappeableContainers.sizeOf( container ): 0;

        return size;
    }

    public boolean isEmpty() {
        return container == null;
    }

    public char getKey() {
        return key;
    }

    public void setKey( char key ) {
        this.key=key;
    }

    @Nullable
    public MappeableContainer getContainer() {
        return container;
    }

    public void setContainer( @Nullable MappeableContainer container ) {
        this.container=container;
    }

    public MappeableContainer getContainerEx() {
        if ( container == null ) {
            // For callers that require a container; on null it fails fast instead of returning
            // null.
            throw new RuntimeException( "internal error : unexpected missing container" );
        }

        return container;
    }

    public N_RoaringMappableContainer runOptimize() {
        // runOptimize can return a different container type, so the result replaces the field.
        container=container != null ? container.runOptimize() : null;

        return this;
    }

    @Override
    public N_RoaringMappableContainer clone() {
        // Clones the container as well, so changes to the copy do not reach this instance's
        // container.
        return new N_RoaringMappableContainer( container != null ? container.clone() : null, key );
    }

    public void save( N_BackupContext context, S_BackupOutputStream out ) throws IOException {
        if ( container == null ) {
            throw new RuntimeException( "internal error : unexpected missing container" );
        }

        // The type ordinal tells restore which container kind to build from the payload bytes.
        out.writeByte( Type.of( container ).ordinal() );
        out.writeChar( key );

        // The size and write calls must agree on the layout, or the payload length would
        // disagree with the bytes written.
        byte[] bits=new byte[N_MappeableContainers.getArraySizeInBytes( container )];

        ByteBuffer bb=ByteBuffer.wrap( bits );
        bb.order( ByteOrder.LITTLE_ENDIAN );

        N_MappeableContainers.writeArray( container, bb );

        out.writeInt( bits.length );
        out.writeBytes( bits );
    }

    public void restore( N_RestoreContext context, S_BackupInputStream in ) throws IOException {
        // Reads the single type byte written by writeByte in save.
        int ordinal=in.read();

        key=in.readChar();

        // The length prefix sizes the array, so exactly the payload bytes are consumed and the
        // stream stays aligned for the next record.
        byte[] bits=new byte[in.readInt()];
        in.readBytes( bits );

        ByteBuffer bb=ByteBuffer.wrap( bits );
        bb.order( ByteOrder.LITTLE_ENDIAN );

        container=N_MappeableContainers.build( ordinal, bb );
    }

    public static byte[] serialize( MappeableContainer container ) {
        Type type=Type.of( container );

        int len=N_MappeableContainers.getArraySizeInBytes( container );
        // 3 header bytes are added: a 2-byte length and a 1-byte type. E.g. a 10-byte payload
        // gives a buffer of 13.
        int bufferSize=3 + len;

        ByteBuffer bb=ByteBuffer.allocate( bufferSize );
        bb.order( ByteOrder.LITTLE_ENDIAN );

        // The length prefix counts the whole buffer, its own 3 header bytes included, and is
        // written little-endian like the payload.
        bb.putChar( (char)bufferSize );
        bb.put( (byte)type.ordinal() );

        N_MappeableContainers.writeArray( container, bb );

        return bb.array();
    }

    public static MappeableContainer deserialize( N_FactPageImmutableContainersI container, int magicNumber ) {
        return container.getMappeableContainer( magicNumber );
    }

    public static int deserializeSerializedSizeInBytesAtIndexForStats( N_FactPageImmutableContainersI container, int magicNumber ) {
        return container.serializedSizeInBytesAtIndexForStats( magicNumber );
    }
}
