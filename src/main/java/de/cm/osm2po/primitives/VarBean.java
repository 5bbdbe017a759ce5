package de.cm.osm2po.primitives;

/**
 * A Bean entity to store 'any' {@link Var}.
 */
public class VarBean implements Var<VarBean> {

  private byte varType;
  private Var<?> var;

  public VarBean() {
  }

  public VarBean(Var<?> var) {
    if (null != var) {
      this.varType = VarTypeDesk.typeIdOf(var);
      this.var = var;
    } else {
      this.varType = 0;
    }
  }

  /**
   * Deep-Clear this bean.
   */
  public void clear() {
    if (null != var) {
      if (var instanceof Proto) {
        ((Proto<?>) var).clear();
      }
      var = null;
      varType = 0;
    }
  }

  public Var<?> get() {
    return var;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void writeToStream(OutStream outStream) {
    outStream.writeByte(varType);
    if (varType != 0) {
      var.writeToStream(outStream);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VarBean readFromStream(InStream inStream) {
    varType = inStream.readByte();
    if (varType != 0) {
      var = VarTypeDesk.newInstanceOf(varType);
      var.readFromStream(inStream);
    }
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "[" + varType + "] " + (0 == varType ? "null" : var.toString());
  }
}
