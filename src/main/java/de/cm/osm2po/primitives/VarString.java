/*
 * Holds a String and writes it as its UTF-8 byte count, in VarNum's unsigned varint form, followed
 * by those bytes; reading reverses this. Equality, hash code and ordering all use the held string,
 * so equal texts match as map keys and sort together.
 */
package de.cm.osm2po.primitives;

import java.nio.charset.StandardCharsets;

/**
 * A text. Layout: the byte count as {@link VarNum} unsigned varint, then the UTF-8 bytes.
 * Ordered by {@link String#compareTo(String)}; null is taken as the empty text.
 */
public class VarString implements Var<VarString>, Comparable<VarString> {

  private String value;

  public VarString() {
    this("");
  }

  public VarString(String value) {
    // Turning null into the empty text keeps the held value non-null, so the other methods need no
    // null checks.
    this.value = null == value ? "" : value;
  }

  public VarString toLowerCase() {
    return new VarString(value.toLowerCase());
  }

  public boolean startsWith(VarString prefix) {
    return value.startsWith(prefix.value);
  }

  public boolean isEmpty() {
    return value.isEmpty();
  }

  @Override
  public void writeToStream(OutStream outStream) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    // The count is in bytes, not chars: "héllo" has 5 chars but 6 UTF-8 bytes, so its count byte
    // is 6.
    VarNum.writeUnsigned(bytes.length, outStream);
    outStream.writeBytes(bytes);
  }

  @Override
  public VarString readFromStream(InStream inStream) {
    byte[] bytes = new byte[(int) VarNum.readUnsigned(inStream)];
    inStream.readBytes(bytes);
    value = new String(bytes, StandardCharsets.UTF_8);
    return this;
  }

  @Override
  public int compareTo(VarString o) {
    // Orders by UTF-16 char values, not by locale, so "Z" sorts before "a".
    return value.compareTo(o.value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VarString && value.equals(((VarString) o).value);
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
