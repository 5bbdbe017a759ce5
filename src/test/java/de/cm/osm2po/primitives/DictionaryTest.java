/*
 * Checks that Dictionary, connected to a RandomAccessDisk file, reaches its records through the
 * header's offset table rather than by file order. It finds the position of prefixes and exact
 * keys, and fetches keys with their int values. writeByHand builds the file byte by byte so the
 * layout under test is explicit.
 */
package de.cm.osm2po.primitives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Header at 3 (after junk), records stored in reverse order: offsets must be followed. */
  private RandomAccess writeByHand(String[] keys, int[][] vals) throws IOException {
    ByteArrayOutputStream records = new ByteArrayOutputStream();
    DataOutputStream rec = new DataOutputStream(records);
    long[] offsets = new long[keys.length];
    // Header is a 4-byte key count plus one 8-byte offset per key, so 4 keys give 36 bytes. The
    // offsets count from the header start, leaving out the three junk bytes.
    long headerSize = 4 + 8L * keys.length;
    // Writing the last key first puts the records in reverse file order, so the lookups can only
    // pass by following the offset table.
    for (int i = keys.length - 1; i >= 0; i--) {
      offsets[i] = headerSize + rec.size();
      byte[] utf8 = keys[i].getBytes(StandardCharsets.UTF_8);
      // Record layout is a one-byte UTF-8 length, the key bytes, an int value count and then the
      // ints. "straße" takes 7 bytes because ß needs two.
      rec.writeByte(utf8.length);
      rec.write(utf8);
      rec.writeInt(vals[i].length);
      for (int v : vals[i]) {
        rec.writeInt(v);
      }
    }
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(all);
    out.write(new byte[] {9, 9, 9});
    out.writeInt(keys.length);
    for (long o : offsets) {
      out.writeLong(o);
    }
    out.write(records.toByteArray());
    File file = tmp.newFile();
    Files.write(file.toPath(), all.toByteArray());
    RandomAccess ra = new RandomAccessDisk(file, true);
    // Starts reading at the header, past the three junk bytes, since connect reads from the
    // current index.
    ra.setReadIndex(3);
    return ra;
  }

  @Test
  public void findsPrefixesAndExactKeys() throws IOException {
    RandomAccess ra = writeByHand(new String[] {"bar", "baz", "foo", "straße"},
        new int[][] {{1}, {2, 3}, {}, {4}});
    Dictionary<VarString> dic = new Dictionary<>();
    dic.connect(ra);

    VarString key = new VarString();
    // find gives the first key not sorting before the probe. "ba" gives 0 (bar), "bb" gives 2
    // (foo) and "zzz" gives 4, the key count.
    int idx = dic.find(new VarString("ba"));
    assertEquals(0, idx);
    assertArrayEquals(new int[] {2, 3}, dic.fetch(idx + 1, key).getVal().getInts());
    assertEquals("baz", key.toString());
    assertEquals(2, dic.find(new VarString("bb")));
    assertEquals(4, dic.find(new VarString("zzz")));
    // fetch below 0 or at the count gives null.
    assertNull(dic.fetch(4, key));
    assertNull(dic.fetch(-1, key));

    // get matches whole keys only, so the prefix "fo" gives null. A key with no values gives an
    // empty array, not null.
    assertArrayEquals(new int[] {4}, dic.get(new VarString("straße")));
    assertArrayEquals(new int[0], dic.get(new VarString("foo")));
    assertNull(dic.get(new VarString("fo")));
    assertNull(dic.get(new VarString("zzz")));
  }
}
