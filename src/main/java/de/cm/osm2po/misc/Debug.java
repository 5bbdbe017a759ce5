package de.cm.osm2po.misc;

import de.cm.osm2po.Config;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamAdapterBuffered;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.net.URL;

/**
 * Cmd d: prints every record of the .2po file given as source argument (type byte, then
 * records of that type), one toString() a line, to System.out.
 */
public class Debug {

    public static void dump2poFile(Config config) {
        URL source = config.getSourceFile();
        if (null == source) {
            throw new RuntimeException("cmd=d needs a .2po file as argument");
        }
        InStream in;
        try {
            in = new InStreamAdapterBuffered(new File(source.toURI()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        try {
            Var<?> var = VarTypeDesk.newInstanceOf(in.readByte());
            while (!in.isEof()) {
                var.readFromStream(in);
                System.out.println(var);
            }
        } finally {
            in.close();
        }
    }
}
