/*
 * Round-trips the Var types registered in the primitives package through VarBean serialisation,
 * once with a filled sample and once as a fresh empty instance, and checks the bag semantics.
 * samples supplies one value per class. The first test pairs those values with VarTypeDesk's
 * registered types, writes all beans to one file with OutStreamDisk, then reads them back in the
 * same order with InStreamDisk and compares their toString forms.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VarBeanTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Keys are the concrete classes so that classOfType finds them directly. Values use edge cases:
   * negatives, Long.MIN_VALUE + 5, non-ASCII text, an empty inner array and a nested VarBean.
   */
  private static Map<Class<?>, Var<?>> samples() {
    Map<Class<?>, Var<?>> m = new HashMap<>();
    m.put(VarBean.class, new VarBean(new VarString("inner")));
    m.put(VarByte.class, new VarByte((byte) -7));
    m.put(VarShort.class, new VarShort((short) -300));
    m.put(VarInt.class, new VarInt(-70000));
    m.put(VarLong.class, new VarLong(Long.MIN_VALUE + 5));
    m.put(VarNum.class, new VarNum(-1L));
    m.put(VarString.class, new VarString("Straße 12 ü€"));
    m.put(VarByteArray.class, new VarByteArray(new byte[] {1, -1, 0}));
    m.put(VarShortArray.class, new VarShortArray(new short[] {-2, 300}));
    m.put(VarIntArray.class, new VarIntArray(new int[] {Integer.MAX_VALUE, -1}));
    m.put(VarLongArray.class, new VarLongArray(new long[] {1L << 40, -3}));
    IntIntBag ii = new IntIntBag();
    IntLongBag il = new IntLongBag();
    LongIntBag li = new LongIntBag();
    LongLongBag ll = new LongLongBag();
    // Key 5 comes twice and -3 is out of order, so the bags are written holding duplicate keys and
    // unsorted input.
    for (int k : new int[] {5, -3, 5, 1}) {
      ii.add(k, k * 10);
      il.add(k, k * 10L);
      li.add(k, k * 10);
      ll.add(k, k * 10L);
    }
    m.put(IntIntBag.class, ii);
    m.put(IntLongBag.class, il);
    m.put(LongIntBag.class, li);
    m.put(LongLongBag.class, ll);
    IntSet is = new IntSet();
    is.add(9);
    is.add(-9);
    m.put(IntSet.class, is);
    IntIntHashMap iim = new IntIntHashMap();
    iim.put(1, 2);
    m.put(IntIntHashMap.class, iim);
    IntFloatHashMap ifm = new IntFloatHashMap();
    ifm.put(3, 1.5f);
    m.put(IntFloatHashMap.class, ifm);
    RandomAccessArray raa = new RandomAccessArray();
    raa.writeLong(0x0102030405060708L);
    m.put(RandomAccessArray.class, raa);
    m.put(VarBooleanArray.class, new VarBooleanArray(new boolean[] {true, false}));
    boolean[][] b2 = {{true}, {false, true}};
    m.put(VarBooleanArray2D.class, new VarBooleanArray2D(b2));
    m.put(VarDoubleBooleanArray2D.class, new VarDoubleBooleanArray2D(b2, new boolean[][] {{false}}));
    m.put(VarByteArray2D.class, new VarByteArray2D(new byte[][] {{1, 2}, {}}));
    return m;
  }

  @Test
  public void everyRegisteredPrimitiveIsWrittenAndReadBackEqual() {
    Map<Class<?>, Var<?>> samples = samples();
    List<VarBean> written = new ArrayList<>();
    for (byte type : VarTypeDesk.getRegisteredTypes()) {
      Class<?> c = VarTypeDesk.classOfType(type);
      // Registered types from other packages are skipped, so samples needs entries only for this
      // package. A new type here without a sample fails the next assert.
      if (c.getPackage().equals(VarBean.class.getPackage())) {
        assertTrue("no sample for " + c, samples.containsKey(c));
        written.add(new VarBean(samples.get(c)));
        // A fresh instance from newInstanceOf checks that empty values survive the round trip too.
        written.add(new VarBean(VarTypeDesk.newInstanceOf(type))); // empty
      }
    }
    // There are two beans per registered class, so this also fails if samples holds a class that
    // is not registered.
    assertEquals(2 * samples.size(), written.size());

    File file = new File(tmp.getRoot(), "beans.2po");
    OutStream out = new OutStreamDisk(file);
    for (VarBean bean : written) {
      bean.writeToStream(out);
    }
    out.close();

    InStream in = new InStreamDisk(file);
    for (VarBean bean : written) {
      // Beans are read in write order. A type whose read consumes a different byte count than its
      // write shifts every later bean and breaks their comparison.
      assertEquals(bean.toString(), new VarBean().readFromStream(in).toString());
    }
    // Reading must have used up the whole file, so no written bytes are left over.
    assertTrue(in.isEof());
    in.close();
  }

  @Test
  public void bagsKeepValuesOfAKeyInOrder() {
    LongIntBag bag = new LongIntBag();
    bag.add(7, 1);
    bag.add(2, 5);
    bag.add(7, 0);
    // get returns the first value added (1, not 0) and Integer.MIN_VALUE for a missing key. getAll
    // keeps insertion order and gives null when the key is missing. getSize counts keys 7 and 2 as
    // 2.
    assertEquals(1, bag.get(7));
    assertEquals(Integer.MIN_VALUE, bag.get(3));
    assertEquals("[1, 0]", Arrays.toString(bag.getAll(7)));
    assertNull(bag.getAll(8));
    assertEquals(2, bag.getSize());
  }
}
