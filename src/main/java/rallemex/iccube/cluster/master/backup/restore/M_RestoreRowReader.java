/*
 * Replays one data table from a backup so the builder can read it like any other row source.
 * doInit opens the table's file and reads its column header into a name-to-position map. Each
 * doNextRow call then decodes one row of typed values against that map until the stream ends, and
 * done closes the stream. The stream and the map live in the nullable fields in and positions, so
 * the calls must come in that order: before doInit or after done, doNextRow returns null.
 */
package rallemex.iccube.cluster.master.backup.restore;

import rallemex.iccube.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.iccube.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.iccube.builder.model.def.IOlapBuilderTableRow;
import rallemex.iccube.builder.offline.common.OlapBuilderOfflineSerializer;
import rallemex.iccube.builder.offline.read.OlapBuilderOfflineTableRow;
import rallemex.iccube.cluster.master.backup.save.M_BackupManager;
import rallemex.iccube.cluster.shared.backup.S_BackupInputStream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Table Row Reader that will read row in an input stream, in the same order as in the table.
 */
public class M_RestoreRowReader extends OlapBuilderAbstractTableRowReader {

  @SuppressWarnings( "FieldCanBeLocal" )
  private final M_BackupManager backupManager;
  @SuppressWarnings( "FieldCanBeLocal" )
  private final M_RestoreContext context;
  @SuppressWarnings( "FieldCanBeLocal" )
  private final IOlapBuilderDataTableDef table;
  @Nullable
  private DataInputStream in;
  @Nullable
  private Map<String,Integer> positions;

  public M_RestoreRowReader( final M_BackupManager backupManager, final M_RestoreContext context, final IOlapBuilderDataTableDef table ) {
    super( context.getBuildContext( ), null, -1, table, table.getName( ) + "-backup-restore" );

    this.backupManager = backupManager;
    this.context = context;
    this.table = table;

    final Logger logger = context.getLoggers( ).backup( );
    if ( logger.isInfoEnabled( ) ) {
      logger.info( "[backup] setup a restoring row-reader for table [" + table.getName( ) + "]" );
    }
  }

  @Override
  public String getName( ) {
    return "restore(" + table.getName( ) + ")";
  }

  @Override
  @Nullable
  public IOlapBuilderTablePartitionKey getPartitionKey( ) {
    return null;
  }

  @Override
  public void doInit( ) {
    createStream( );
  }

  @Override
  public boolean isRowSafe( ) {
    return true;
  }

  @Override
  @Nullable
  public IOlapBuilderTableRow doNextRow( ) {
    final IOlapBuilderTableRow row = readRow( );
    return row;
  }

  @Override
  public void done( ) {
    closeStream( );
  }

  /* __________________________________________________________________________
   *
   */

  private void createStream( ) {
    final String tableId = table.getId( );
    // The file is found by table id, not by name: a table with id t1 is read from t1.icc-table in
    // the context's tables directory, and a missing file fails at once with IO_ERROR naming the
    // table.
    final String filename = tableId + ".icc-table";
    final File tableFile = new File( context.getTablesDir( ), filename );
    if ( !tableFile.exists( ) ) {
      throw new OlapBuilderErrorException(
        OlapBuilderErrorCode.IO_ERROR,
        "missing table from backup [" + table.getName( ) + "] [" + table.getId( ) + "]"
      );
    }

    try {
      final S_BackupInputStream backupStream = new S_BackupInputStream( backupManager.getConfiguration( ), tableFile );
      in = new DataInputStream( backupStream );
      positions = new HashMap<>( );
      // The header is an int column count followed by that many UTF names, and each name maps to
      // its index: columns a, b, c give a=0, b=1, c=2. Names must be distinct, because a repeated
      // name overwrites its earlier index and shrinks the map that readRow uses as the row width.
      final int colCount = in.readInt( );
      for ( int ii = 0; ii < colCount; ii++ ) {
        final String colName = in.readUTF( );
        positions.put( colName, ii );
      }
    }
    catch ( final IOException ex ) {
      // Closing and clearing in on a header failure makes readRow return null if it is called
      // after the exception.
      IOUtils.closeQuietly( in );
      in = null;
      throw new OlapBuilderErrorException(
        ex,
        OlapBuilderErrorCode.IO_ERROR,
        new Serializable[]{ "table error [" + table.getName( ) + "] [" + table.getId( ) + "]", ex }
      );
    }
  }

  /* __________________________________________________________________________
   *
   */

  @SuppressWarnings( "unchecked" )
  @Nullable
  private IOlapBuilderTableRow readRow( ) {
    if ( in == null || positions == null ) {
      return null;
    }

    try {
      // The row width comes from the header map; each value is stored as one type byte, which
      // picks the serializer, followed by the value that serializer reads.
      final int count = positions.size( );
      final Comparable[] values = new Comparable[ count ];
      for ( int idx = 0; idx < count; idx++ ) {
        final int type = in.readByte( );
        final OlapBuilderOfflineSerializer.Serializer serializer =
          OlapBuilderOfflineSerializer.getSerializerForType( type );
        values[ idx ] = serializer.read( in );
      }

      // Every row shares the same positions map; only the values array is new for each row.
      return new OlapBuilderOfflineTableRow( positions, values );
    }
    catch ( final EOFException ignored ) {
      return null;
    }
    catch ( final IOException ex ) {
      throw new OlapBuilderErrorException(
        ex,
        OlapBuilderErrorCode.IO_ERROR,
        new Serializable[]{ "table error [" + table.getName( ) + "] [" + table.getId( ) + "]", ex }
      );
    }
  }

  /* __________________________________________________________________________
   *
   */

  private void closeStream( ) {
    // Clearing in makes done harmless to call twice and makes later doNextRow calls return null.
    if ( in != null ) {
      IOUtils.closeQuietly( in );
      in = null;
    }
  }

}
