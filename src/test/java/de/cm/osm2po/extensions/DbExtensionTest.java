/*
 * Writes a database extension file by hand and checks that DbExtension reads its views and fetches
 * records by key. The file holds a count of views, then for each view a Var class name, a view
 * name, a data length and a key-to-offset index, followed by each view's data block in the same
 * order. The test covers a key with two records, unknown keys and views, and a view whose class
 * name does not resolve.
 */
package de.cm.osm2po.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongLongBag;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbExtensionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsViewsAndFetchesRecords() throws Exception {
        // records of the view: "north" at 0, "south" after it
        File recordFile = tmp.newFile("north");
        // Writes "north" alone once, only to learn its encoded length, which becomes the offset of
        // "south". The file is then rewritten with both records.
        OutStreamDisk rec = new OutStreamDisk(recordFile);
        new VarString("north").writeToStream(rec);
        rec.close();
        long southOffset = recordFile.length();
        rec = new OutStreamDisk(recordFile);
        new VarString("north").writeToStream(rec);
        new VarString("south").writeToStream(rec);
        rec.close();
        byte[] records = Files.readAllBytes(recordFile.toPath());

        // Key 7 maps to both records, key 9 only to "south", and key 8 is absent.
        LongLongBag index = new LongLongBag();
        index.add(7, 0);
        index.add(7, southOffset);
        index.add(9, southOffset);

        // one leading byte, as in a bean file
        File file = tmp.newFile("db.ext");
        OutStreamDisk out = new OutStreamDisk(file);
        // A leading byte stands in front of the data. The test skips it with readByte before
        // calling readFromStream.
        out.writeByte((byte) 99);
        out.writeInt(2);
        // The first view names a class that cannot be loaded and has an empty index. Its data
        // block is the 3 zero bytes written after the second view's index.
        new VarString("no.such.Var").writeToStream(out);
        new VarString("gone").writeToStream(out);
        out.writeLong(3);
        new LongLongBag().writeToStream(out);
        // The second view stores VarString records, and its data length equals the size of the
        // record block, which comes last.
        new VarString(VarString.class.getName()).writeToStream(out);
        new VarString("streets").writeToStream(out);
        out.writeLong(records.length);
        index.writeToStream(out);
        out.writeBytes(new byte[3]);
        out.writeBytes(records);
        out.close();

        DbExtension db = new DbExtension();
        db.connect(file, 1, Log.empty(), null);
        InStreamDisk in = new InStreamDisk(file);
        in.readByte();
        db.readFromStream(in);
        in.close();

        Var<?>[] vars = db.get("streets", 7);
        assertEquals(2, vars.length);
        assertEquals("north", vars[0].toString());
        assertEquals("south", vars[1].toString());
        assertEquals("south", db.get("streets", 9)[0].toString());
        // A missing key, an unknown view, and a view whose class could not be loaded all return
        // null instead of throwing.
        assertNull(db.get("streets", 8));
        assertNull(db.get("rivers", 7));
        assertNull(db.get("gone", 0));
        db.disconnect();
    }
}
