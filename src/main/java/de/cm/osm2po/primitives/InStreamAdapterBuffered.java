package de.cm.osm2po.primitives;

import java.io.File;

/**
 * An {@link InStreamDisk} with a large read buffer for big sequential files.
 */
public class InStreamAdapterBuffered extends InStreamDisk {

  public InStreamAdapterBuffered(File file) {
    super(file, 0x100000);
  }
}
