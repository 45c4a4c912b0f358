/*
 * Rebuilds a cube, measure group and partition tree from a text meta file written as eight-line
 * records. restore reads records until the file ends. For each record it finds or creates the cube
 * by name, then the measure group inside it by name, and appends one partition. getCubes and
 * getPartitions then expose the finished tree. Cubes and measure groups sit in hash maps, so
 * listings of them do not follow file order, while the partitions of one group keep their record
 * order.
 */
package rallemex.iccube.cluster.master.backup.restore;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;
import rallemex.iccube.builder.type.OlapBuilderInputType;
import rallemex.iccube.enums.OlapPartitioningType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Partitions meta-information restored from a backup file.
 * Each partition spans eight lines : cube, measure group, measure group F, partitioning type,
 *          id, name for stats, key type and key value.
 */
public class M_RestorePartitions
{
  /* __________________________________________________________________________
   * static
   */

  public static M_RestorePartitions restore( File metaFile )
  {
    final M_RestorePartitions meta = new M_RestorePartitions( );
    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(
        new InputStreamReader(
          new FileInputStream( metaFile ),
          StandardCharsets.UTF_8
        )
      );

      // Each pass consumes one whole record, and only its first line is checked for end of file,
      // so the file must end on a record boundary: a record cut short makes a later readLine
      // return null, and the substring call then throws NullPointerException, which the
      // IOException handler below does not wrap.
      while ( true )
      {
        String line;
        line = reader.readLine( );
        if ( line == null ) break;

        // Fixed-length prefixes are stripped from each line: 2 characters here, then 3, 4, 4, 3,
        // 4, 3 and 3 on the following lines, so a line shorter than its prefix throws
        // StringIndexOutOfBoundsException.
        final String cubeName = line.substring( 2 );
        final Cube cube = meta.getOrCreateCube( cubeName );

        final String measureGroupName = reader.readLine( ).substring( 3 );
        final String measureGroupNameF = reader.readLine( ).substring( 4 );
        // valueOf needs the exact enum constant name and throws IllegalArgumentException on any
        // other text; the key input type below follows the same rule.
        final OlapPartitioningType measureGroupType =
          OlapPartitioningType.valueOf( reader.readLine( ).substring( 4 ) );

        // Records sharing a measure-group name reuse the group made by the first of them, so the F
        // name and partitioning type read here only count for that first record.
        final MeasureGroup measureGroup =
          cube.getOrCreateMeasureGroup(
            measureGroupName, measureGroupNameF, measureGroupType
          );

        // The id stays text here and is parsed to an int in the Partition constructor, so a
        // non-numeric id throws NumberFormatException.
        final String id = reader.readLine( ).substring( 3 );
        final String nameForStats = reader.readLine( ).substring( 4 );
        final String keyInputType = reader.readLine( ).substring( 3 );
        final String keyValue = reader.readLine( ).substring( 3 );

        measureGroup.addPartition(
          id, nameForStats, OlapBuilderInputType.valueOf( keyInputType ), keyValue
        );
      }
    }
    catch ( final IOException ex )
    {
      // Read errors are rethrown as the builder's IO_ERROR, with the original exception kept as
      // cause and as a message argument.
      throw new OlapBuilderErrorException(
        ex,
        OlapBuilderErrorCode.IO_ERROR,
        new Serializable[]{ "could not restore partitions meta-information", ex }
      );
    }
    finally
    {
      // reader is still null when the file could not be opened, a case that has already surfaced
      // through the IOException handler.
      if ( reader != null )
      {
        IOUtils.closeQuietly( reader );
      }
    }
    return meta;
  }

  /* __________________________________________________________________________
   *
   */

  private final Map<String,Cube> cubes;

  public M_RestorePartitions( )
  {
    this.cubes = new HashMap<>( );
  }

  /**
   * Creates the cube on its first mention, so records naming the same cube anywhere in the file
   * end up under one Cube.
   */
  private Cube getOrCreateCube( final String name )
  {
    Cube cube = cubes.get( name );
    if ( cube == null )
    {
      cubes.put( name, cube = new Cube( name ) );
    }
    return cube;
  }

  public List<Cube> getCubes( )
  {
    // Copies the map values into a new list, so callers may change the list without touching the
    // map; the order follows the HashMap, not the file.
    final List<Cube> requestedCubes = new ArrayList<>( this.cubes.values( ) );
    return requestedCubes;
  }

  /**
   * Flattens the whole tree by letting each cube, then each of its measure groups, append into one
   * shared list; an empty file yields an empty list.
   */
  public List<Partition> getPartitions( )
  {
    final List<Partition> partitions = new ArrayList<>( );
    final Collection<Cube> requestedCubes = getCubes( );
    for ( final Cube cube : requestedCubes )
    {
      cube.getPartitions( partitions );
    }
    return partitions;
  }

  /* __________________________________________________________________________
   *
   */

  public static class Cube
  {
    private final String name;
    /**
     * Keyed by measure-group name alone; the F name is not part of the key.
     */
    private final Map<String,MeasureGroup> measureGroups;

    public Cube( final String name )
    {
      this.measureGroups = new HashMap<>( );
      this.name = name;
    }

    public String getName( )
    {
      return name;
    }

    /**
     * The first call for a name fixes that group's F name and partitioning type; later calls
     * return the existing group unchanged.
     */
    private MeasureGroup getOrCreateMeasureGroup(
      final String name, final String nameF, final OlapPartitioningType pType )
    {
      MeasureGroup measureGroup = measureGroups.get( name );
      if ( measureGroup == null )
      {
        measureGroups.put( name, measureGroup =
          new MeasureGroup( this, name, nameF, pType )
        );
      }
      return measureGroup;
    }

    public Collection<MeasureGroup> getMeasureGroups( )
    {
      // Returns the map's live values view rather than a copy.
      return measureGroups.values();
    }

    @Nullable
    public Partition getPartition( int uuid )
    {
      for ( final MeasureGroup measureGroup : measureGroups.values( ) )
      {
        final Partition partition = measureGroup.getPartition( uuid );
        if ( partition != null )
        {
          return partition;
        }
      }
      return null;
    }

    /**
     * Appends into the caller's list instead of returning a new one, so getPartitions can gather
     * every cube into a single list.
     */
    public void getPartitions( final List<Partition> partitions )
    {
      for ( final MeasureGroup measureGroup : measureGroups.values( ) )
      {
        measureGroup.getPartitions( partitions );
      }
    }

    @Override
    public String toString( )
    {
      return name;
    }

  }

  /* __________________________________________________________________________
   *
   */

  public static class MeasureGroup
  {
    private final Cube cube;
    private final String name;
    private final String nameF;
    private final OlapPartitioningType partitioningType;
    /**
     * Partitions in record order; repeated ids or keys are kept as separate entries.
     */
    private final List<Partition> partitions;

    public MeasureGroup(
      final Cube cube,
      final String name,
      final String nameF,
      final OlapPartitioningType partitioningType )
    {
      this.partitions = new ArrayList<>( );

      this.cube = cube;
      this.name = name;
      this.nameF = nameF;
      this.partitioningType = partitioningType;
    }

    public Cube getCube( )
    {
      return cube;
    }

    public String getName( )
    {
      return name;
    }

    public String getNameF( )
    {
      return nameF;
    }

    public OlapPartitioningType getPartitioningType( )
    {
      return partitioningType;
    }

    public boolean isTablePartitioning( )
    {
      return partitioningType == OlapPartitioningType.DATA_TABLE_DEFINED;
    }

    public boolean isLevelPartitioning( )
    {
      return partitioningType == OlapPartitioningType.OLAP_LEVEL_DEFINED;
    }

    public List<Partition> getPartitions( )
    {
      // Returns the internal list itself, so changes made by the caller alter this group.
      return partitions;
    }

    public void addPartition(
      final String id,
      final String nameForStats,
      final OlapBuilderInputType keyColumnType,
      final String keyValue )
    {
      partitions.add(
        new Partition( this, id, nameForStats, keyColumnType, keyValue )
      );
    }

    @Nullable
    public Partition getPartition( final int id )
    {
      for ( final Partition partition : partitions )
      {
        if ( partition.id == id )
        {
          return partition;
        }
      }
      return null;
    }

    public void getPartitions( final List<Partition> partitions )
    {
      partitions.addAll( this.partitions );
    }

    @Override
    public String toString( )
    {
      return name + " / " + nameF;
    }

  }

  /* __________________________________________________________________________
   *
   */

  public static class Partition
  {
    private final MeasureGroup measureGroup;
    private final int id;
    private final String nameForStats;
    private final OlapBuilderInputType keyColumnType;
    private final String keyValue;

    public Partition(
      final MeasureGroup measureGroup,
      final String id,
      final String nameForStats,
      final OlapBuilderInputType keyColumnType,
      final String keyValue )
    {
      this.measureGroup = measureGroup;
      this.keyColumnType = keyColumnType;
      this.keyValue = keyValue;
      // Parsing here makes every stored id an int; for example, an id line stripped to 12 gives id
      // 12, which getPartition(12) on the group or its cube then finds.
      this.id = Integer.parseInt( id );
      this.nameForStats = nameForStats;
    }

    public Cube getCube( )
    {
      return measureGroup.getCube( );
    }

    public MeasureGroup getMeasureGroup( )
    {
      return measureGroup;
    }

    public int getID( )
    {
      return id;
    }

    public String getNameForStats( )
    {
      return nameForStats;
    }

    public OlapBuilderInputType getKeyColumnType( )
    {
      return keyColumnType;
    }

    public String getKeyValue( )
    {
      return keyValue;
    }

  }

}
