/*
 * Checks that a bitmap union keeps every point and bitmap added to it even when asBitmap is called
 * part way through, and that adding a point afterwards leaves an operand bitmap unchanged.
 */
package rallemex.iccube.olap.index.bitmap.tor;

import rallemex.iccube.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.iccube.olap.index.bitmap.OlapRoaringBitmap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The union keeps every point and bitmap added, whether added before or after a build.
 */
class OlapAbstractOrtorTest {

  @Test
  void addsAfterABuildKeepEveryOperand() {
    IBitmapOrTor union = OlapBitmapAggregation.createOlapBitmapOrtor();
    union.addPoint(1);
    // 2 and 7 are added only after this build, so both must still appear in the next result.
    union.asBitmap();
    union.addPoint(2);
    union.addForOr(OlapRoaringBitmap.bitmapOfOne(7));

    assertEquals("{1,2,7}", union.asBitmap().toString());
  }

  @Test
  void aPointAddedAfterABuildLeavesTheOperandAlone() {
    OlapRoaringBitmap operand = OlapRoaringBitmap.bitmapOfOne(5);
    IBitmapOrTor union = OlapBitmapAggregation.createOlapBitmapOrtor();
    union.addForOr(operand);
    union.asBitmap();
    union.addPoint(3);

    assertEquals("{3,5}", union.asBitmap().toString());
    // The union holds 3 and 5, yet the operand bitmap itself must still lack 3.
    assertFalse(operand.getBit(3));
  }
}
