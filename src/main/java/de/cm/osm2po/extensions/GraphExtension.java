/*
 * Abstract base for graph extensions, which subclasses open against a file at an offset with
 * connect and release with disconnect; streaming through Var is refused.
 */
package de.cm.osm2po.extensions;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

import java.io.File;
import java.util.Properties;

/**
 * Generic abstract Graph Extension.
 */
public abstract class GraphExtension<T> implements Var<GraphExtension<T>>
{
    public abstract void connect(File file, long offset, Log log, Properties props);

    public abstract void disconnect();

    @Override
    public final void writeToStream(OutStream outStream) {
        // Being final, this cannot be overridden, so every call throws and names the concrete
        // subclass.
        throw new UnsupportedOperationException(getClass().getSimpleName() + "s do not support writeToStream()");
    }
}
