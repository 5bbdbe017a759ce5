/*
 * Writes a file in order through a 64 KiB buffer. The big-endian short, int and long writes
 * inherited from OutStream all end in writeByte here. Each IOException is rethrown as an unchecked
 * RuntimeException.
 */
package de.cm.osm2po.primitives;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Buffered sequential writing of a file.
 */
public class OutStreamDisk implements OutStream {

  private BufferedOutputStream out;

  public OutStreamDisk(File file) {
    try {
      out = new BufferedOutputStream(new FileOutputStream(file), 0x10000);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void writeByte(byte b) {
    try {
      out.write(b);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void writeBytes(byte[] buf) {
    try {
      out.write(buf);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() {
    // Closing flushes what is still buffered, so without it the last bytes written may never reach
    // the file.
    try {
      out.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
