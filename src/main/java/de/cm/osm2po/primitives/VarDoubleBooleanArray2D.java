package de.cm.osm2po.primitives;

/**
 * Two layers of two-dimensional boolean arrays, i.e. two booleans a cell.
 * Layout: the first layer, then the second, each as a {@link VarBooleanArray2D}.
 */
public class VarDoubleBooleanArray2D implements Var<VarDoubleBooleanArray2D> {

  private final VarBooleanArray2D first;
  private final VarBooleanArray2D second;

  public VarDoubleBooleanArray2D() {
    this(new boolean[0][], new boolean[0][]);
  }

  public VarDoubleBooleanArray2D(boolean[][] first, boolean[][] second) {
    this.first = new VarBooleanArray2D(first);
    this.second = new VarBooleanArray2D(second);
  }

  public boolean[][] getFirst() {
    return first.getBooleans();
  }

  public boolean[][] getSecond() {
    return second.getBooleans();
  }

  @Override
  public void writeToStream(OutStream outStream) {
    first.writeToStream(outStream);
    second.writeToStream(outStream);
  }

  @Override
  public VarDoubleBooleanArray2D readFromStream(InStream inStream) {
    first.readFromStream(inStream);
    second.readFromStream(inStream);
    return this;
  }

  @Override
  public String toString() {
    return first + " " + second;
  }
}
