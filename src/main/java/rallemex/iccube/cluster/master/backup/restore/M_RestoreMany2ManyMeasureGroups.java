/*
 * Parses a UTF-8 metadata file of three-line records (a "c:" cube line, an "mg:" measure-group
 * line and an "mgf:" line) into cubes keyed by name, each holding measure groups keyed by name.
 * restore is the only entry point that fills the structure, and the get-or-create helpers merge
 * repeated names instead of duplicating them. contains and isEmpty let callers test the result;
 * the partition manager treats any non-empty result as an unsupported old backup format.
 */
package rallemex.iccube.cluster.master.backup.restore;

import rallemex.iccube.builder.errors.OlapBuilderErrorCode;
import rallemex.iccube.builder.errors.OlapBuilderErrorException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class M_RestoreMany2ManyMeasureGroups {
  /**
   * Keyed by cube name, so records that repeat a cube name add their measure groups to the same
   * Cube.
   */
  private final Map<String, Cube> cubes = new HashMap<>();

  //---------------------------------------------------------------- PUBLIC

  public static M_RestoreMany2ManyMeasureGroups restore(File metaFile) {
    M_RestoreMany2ManyMeasureGroups meta = new M_RestoreMany2ManyMeasureGroups();

    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(metaFile), StandardCharsets.UTF_8));

      String line;
      while ((line = reader.readLine()) != null) {
        // The two-character prefix is cut without being checked, so "c:Sales" becomes "Sales"; a
        // line shorter than two characters throws StringIndexOutOfBoundsException.
        String cubeName = line.substring(2); // > "c:" Cube
        Cube cube = meta.getOrCreateCube(cubeName);

        // The file must hold complete three-line records: "mg:Orders" yields "Orders" and
        // "mgf:OrdersF" yields "OrdersF".
        String measureGroupName = reader.readLine().substring(3); // > "mg:" measure-group
        String measureGroupNameF = reader.readLine().substring(4);// > "mgf:" measure-group-f
        cube.getOrCreateMeasureGroup(measureGroupName, measureGroupNameF);
      }

      return meta;
    } catch (IOException ex) {
      // Read failures are wrapped as IO_ERROR with the original exception, so callers see a
      // builder error rather than a raw IOException.
      throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, new Serializable[]{"could not restore partitions meta-information", ex});
    } finally {
      // closeQuietly ignores errors raised on close, so they cannot replace the returned result or
      // a thrown exception.
      if (reader != null) {
        IOUtils.closeQuietly(reader);
      }
    }
  }

  //---------------------------------------------------------------- PRIVATE

  private Cube getOrCreateCube(String name) {
    Cube cube = cubes.get(name);
    if (cube == null) {
      cubes.put(name, cube = new Cube(name));
    }
    return cube;
  }

  //---------------------------------------------------------------- PUBLIC

  public boolean contains(String name) {
    // Matches by exact, case-sensitive name across all parsed cubes.
    for (Cube cube : cubes.values()) {
      if (cube.getName().equals(name)) {
        return true;
      }
    }

    return false;
  }

  public boolean isEmpty() {
    return cubes.isEmpty();
  }

  //----------------------------------------------------------------

  public static class Cube {
    private final String name;
    private final Map<String, MeasureGroup> measureGroups;

    public Cube(String name) {
      this.name = name;
      this.measureGroups = new HashMap<>();
    }

    //---------------------------------------------------------------- PUBLIC

    public String getName() {
      return name;
    }

    /**
     * A repeated measure-group name within a cube keeps the first nameF; later nameF values for
     * that name are ignored.
     */
    private MeasureGroup getOrCreateMeasureGroup(String name, String nameF) {
      MeasureGroup measureGroup = measureGroups.get(name);
      if (measureGroup == null) {
        measureGroups.put(name, measureGroup = new MeasureGroup(this, name, nameF));
      }
      return measureGroup;
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<MeasureGroup> getMeasureGroups() {
      return measureGroups.values();
    }

    //---------------------------------------------------------------- PUBLIC

    @Override
    public String toString() {
      return name;
    }
  }

  //----------------------------------------------------------------

  public static class MeasureGroup {
    private final Cube cube;
    private final String name;
    private final String nameF;

    public MeasureGroup(Cube cube, String name, String nameF) {
      this.cube = cube;
      this.name = name;
      this.nameF = nameF;
    }

    //---------------------------------------------------------------- PUBLIC

    public Cube getCube() {
      return cube;
    }

    public String getName() {
      return name;
    }

    public String getNameF() {
      return nameF;
    }

    //---------------------------------------------------------------- PUBLIC

    @Override
    public String toString() {
      // For example, "Orders / OrdersF".
      return name + " / " + nameF;
    }
  }
}
