/*
 * Keeps a two-way static mapping between one-byte type ids and Var classes, so that streams can
 * store a type as a byte and rebuild an instance from it. The static initializer fills it with
 * built-in types at negative ids and model types at small positive ids loaded by name, and callers
 * can add more. Registering rejects id 0, a class whose readFromStream return type does not accept
 * it, and an id or class already bound to something else. Lookups then turn ids into classes or
 * new instances, and classes into ids.
 */
package de.cm.osm2po.primitives;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A Registry of reserved VarTypes.
 */
public class VarTypeDesk {

  /**
   * Both maps are only changed together, so each stays the exact inverse of the other.
   */
  private static Map<Byte, Class<?>> registryForId = new HashMap<Byte, Class<?>>(100);
  private static Map<Class<?>, Byte> registryForClass = new HashMap<Class<?>, Byte>(100);

  /**
   * Id 0 marks an absent value in streams, so no class may be registered under it.
   */
  public static final byte TYPE_NULL = 0;

  private VarTypeDesk() {
    // instantiation is not allowed
  }

  static {
    registerPrimitiveTypes();
    registerModelTypes();
  }

  /**
   * A Type needs a unique non-zero Id.
   */
  @SuppressWarnings("unchecked")
  public static void registerType(byte typeId, String clazz, ClassLoader classLoader) {
    try {
      // Passing true runs the class's static initializer; a missing class and any other failure,
      // including the checks below, are both rethrown as RuntimeException.
      Class<?> varClass = Class.forName(clazz, true, classLoader);
      registerType(typeId, (Class<? extends Var<?>>) varClass);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Class not found: " + clazz);
    } catch (Throwable t) {
      throw new RuntimeException(t.getMessage());
    }
  }

  /**
   * A Type needs a unique non-zero Id.
   */
  public static void registerType(byte typeId, Class<? extends Var<?>> clazz) {
    Class<?> registeredClass;
    Byte registeredId;
    if (TYPE_NULL == typeId) {
      throw new RuntimeException("Type 0 is reserved for NULL");
    }

    // readFromStream() must return the registered class itself
    checkGetterType(clazz);

    // check for already existing registrations
    registeredClass = registryForId.get(typeId);
    registeredId = registryForClass.get(clazz);

    // Registering the same id with the same class again changes nothing; a pair that clashes with
    // either map throws.
    if (null == registeredId && null == registeredClass) {
      registryForId.put(typeId, clazz);
      registryForClass.put(clazz, typeId);
    } else if (!Byte.valueOf(typeId).equals(registeredId) || !clazz.equals(registeredClass)) {
      throw new RuntimeException("VarType Id " + typeId + " or " + clazz.getName() + " already reserved");
    }
  }

  private static void checkGetterType(Class<? extends Var<?>> clazz) {
    Method method;
    Class<?> returnType;
    try {
      // Example: a subclass that inherits its parent's readFromStream returning the parent type
      // passes, since the parent type is assignable from the subclass.
      method = clazz.getMethod("readFromStream", InStream.class);
      returnType = method.getReturnType();
      if (!returnType.isAssignableFrom(clazz)) {
        throw new RuntimeException("Wrong return type in " + clazz.getName() + ".readFraomStream()");
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static void registerPrimitiveTypes() {
    registerType((byte) -128, VarBean.class);
    registerType((byte) -127, VarByte.class);
    registerType((byte) -126, VarShort.class);
    registerType((byte) -125, VarInt.class);
    registerType((byte) -124, VarLong.class);
    registerType((byte) -123, VarNum.class);
    registerType((byte) -122, VarString.class);

    registerType((byte) -121, VarByteArray.class);
    registerType((byte) -120, VarShortArray.class);
    registerType((byte) -119, VarIntArray.class);
    registerType((byte) -118, VarLongArray.class);

    registerType((byte) -117, IntIntBag.class);
    registerType((byte) -116, IntLongBag.class);
    registerType((byte) -115, LongIntBag.class);
    registerType((byte) -114, LongLongBag.class);

    registerType((byte) -113, IntSet.class);
    registerType((byte) -112, IntIntHashMap.class);
    registerType((byte) -111, IntFloatHashMap.class);

    registerType((byte) -110, RandomAccessArray.class);
    registerType((byte) -109, VarBooleanArray.class);

    registerType((byte) -108, VarBooleanArray2D.class);
    registerType((byte) -107, VarDoubleBooleanArray2D.class);
    registerType((byte) -106, VarByteArray2D.class);
  }

  /**
   * The project's own types that go into files (ids 1..9 model, 10.. graph, 20.. extensions),
   * by name so that primitives need no compile-time import of higher packages.
   */
  private static void registerModelTypes() {
    // A named class that this loader cannot find makes the static initializer fail.
    ClassLoader cl = VarTypeDesk.class.getClassLoader();
    registerType((byte) 1, "de.cm.osm2po.model.OsmNode", cl);
    registerType((byte) 2, "de.cm.osm2po.model.OsmWay", cl);
    registerType((byte) 3, "de.cm.osm2po.model.OsmRelation", cl);
    registerType((byte) 4, "de.cm.osm2po.model.Way", cl);
    registerType((byte) 10, "de.cm.osm2po.model.SegmentedWay", cl);
    registerType((byte) 20, "de.cm.osm2po.extensions.PoiExtension", cl);
  }

  /**
   * Returns the Type registered for the given TypeId.
   */
  public static Class<?> classOfType(byte typeId) {
    try {
      // An unknown id yields null here rather than an exception.
      return registryForId.get(typeId);
    } catch (Throwable t) {
      throw new RuntimeException("No Var-Type registered for Type ID " + typeId + " or Default Constructor missing.");
    }
  }

  /**
   * Returns a new instance for the given TypeId.
   */
  public static Var<?> newInstanceOf(byte typeId) {
    Class<?> clazz;
    try {
      clazz = registryForId.get(typeId);
      // An unknown id gives a null class and so a NullPointerException, which is reported the same
      // way as a missing no-argument constructor.
      return (Var<?>) clazz.getDeclaredConstructor().newInstance();
    } catch (Throwable t) {
      throw new RuntimeException("No Var-Type registered for Type ID " + typeId + " or Default Constructor missing.");
    }
  }

  /**
   * Return the TypeId for the given Var.
   */
  @SuppressWarnings("unchecked")
  public static byte typeIdOf(Var<?> var) {
    Class<? extends Var<?>> clazz = (Class<? extends Var<?>>) var.getClass();
    return typeIdOf(clazz);
  }

  /**
   * Return the TypId for a given Class.
   */
  public static byte typeIdOf(Class<? extends Var<?>> clazz) {
    try {
      // An unregistered class gives null, and unboxing it throws, which becomes the
      // RuntimeException below.
      return registryForClass.get(clazz).byteValue();
    } catch (Throwable t) {
      throw new RuntimeException("No VarType registered for Class " + clazz.getName());
    }
  }

  public static byte[] getRegisteredTypes() {
    Set<Byte> keys = registryForId.keySet();
    // Order follows HashMap iteration, so the ids are not sorted.
    byte[] types = new byte[keys.size()];
    int n = 0;
    for (Byte type : keys) {
      types[n++] = type;
    }
    return types;
  }
}
