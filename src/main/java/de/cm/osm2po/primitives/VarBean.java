/*
 * Wraps one Var of any registered type so it can be streamed behind a one-byte type id, letting a
 * reader rebuild the right class through VarTypeDesk. Writing emits the id and then the payload
 * unless the id is TYPE_NULL. Reading reverses this, creating a fresh instance from the id before
 * filling it from the stream.
 */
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
      // typeIdOf throws a RuntimeException for a class that was never registered, so only
      // registered types can be wrapped.
      this.varType = VarTypeDesk.typeIdOf(var);
      this.var = var;
    } else {
      this.varType = VarTypeDesk.TYPE_NULL;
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
      varType = VarTypeDesk.TYPE_NULL;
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
    if (varType != VarTypeDesk.TYPE_NULL) {
      var.writeToStream(outStream);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VarBean readFromStream(InStream inStream) {
    varType = inStream.readByte();
    if (varType != VarTypeDesk.TYPE_NULL) {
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
    return "[" + varType + "] " + (VarTypeDesk.TYPE_NULL == varType ? "null" : var.toString());
  }
}
