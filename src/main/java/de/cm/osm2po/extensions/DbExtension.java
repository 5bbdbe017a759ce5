/*
 * Serves records of several named views stored in one file section. readFromStream parses a header
 * that gives, for each view, a class name, a key, a byte size and an index from a long number to
 * offsets, then places the views' data blocks end to end after the header. connect must run first,
 * because it opens the random-access reader that readFromStream requires and that get later seeks
 * in. get looks up a view by key and deserializes every record its index holds for the given
 * number.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.LongLongBag;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.RandomRead;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DbExtension extends GraphExtension<DbExtension> {

    private RandomRead rr;
    /**
     * Absolute position of this section in the file; it is added to the header size to find the
     * first data block.
     */
    private long filePos;
    private Log log;
    private Map<String, DbView> dbViewMap = new HashMap<>();

    private static class DbView
    {
        String key;
        Class<?> varClass;
        LongLongBag index;
        long dataSize;
        long dataPosition;
    }

    @Override
    public DbExtension readFromStream(InStream inStream)
    {
        if (null == log) log = Log.empty();

        long readIndex = inStream.getReadIndex();
        List<DbView> dbViewList = new ArrayList<>();
        int nViews = inStream.readInt();
        for (int v = 0; v < nViews; v++)
        {
            try
            {
                DbView dbView = new DbView();
                String className = new VarString().readFromStream(inStream).toString();
                dbView.key = new VarString().readFromStream(inStream).toString();
                dbView.dataSize = inStream.readLong();
                dbView.index = new LongLongBag().readFromStream(inStream);
                // The view is added before its class loads, so a view whose class is missing still
                // reserves its data span and later views keep correct offsets.
                dbViewList.add(dbView);
                dbView.varClass = Config.loadClass(className);
            }
            catch (ClassNotFoundException e)
            {
                log.error(e);
            }
        }

        long headerSize = inStream.getReadIndex() - readIndex;
        // Example: with filePos 100, a 40-byte header and views of 500 and 300 bytes, the views
        // start at 140 and 640.
        long dataPosition = headerSize + filePos;
        for (DbView dbView : dbViewList)
        {
            dbView.dataPosition = dataPosition;
            dataPosition += dbView.dataSize;
            // Views whose class failed to load take up space but are left out of lookup.
            if (dbView.varClass != null) dbViewMap.put(dbView.key, dbView);
        }

        if (null == rr)
        {
            throw new IllegalStateException(getClass().getSimpleName() + ": RAM-Mode NOT supported");
        }

        return this;
    }

    @Override
    public void connect(File file, long offset, Log log, Properties props)
    {
        rr = new RandomAccessDisk(file, true);
        filePos = offset;
        this.log = log;
    }

    @Override
    public void disconnect()
    {
        if (rr != null) rr.close();
    }

    /**
     * Synchronized because all calls share one reader's read index. Returns null for an unknown
     * view key or number, or after logging any failure.
     */
    public final synchronized Var<?>[] get(String viewKey, long index)
    {
        try
        {
            DbView dbView = dbViewMap.get(viewKey);
            if (null == dbView) return null;

            long[] positions = dbView.index.getAll(index);
            if (null == positions) return null;

            Var<?>[] vars = new Var[positions.length];
            for (int i = 0; i < positions.length; i++)
            {
                // Index offsets are relative to the start of the view's data block.
                long position = positions[i] + dbView.dataPosition;
                rr.setReadIndex(position);
                vars[i] = (Var<?>) dbView.varClass.getDeclaredConstructor().newInstance();
                vars[i].readFromStream(rr);
            }
            return vars;
        }
        catch (Exception e)
        {
            log.error(e);
            return null;
        }
    }
}
