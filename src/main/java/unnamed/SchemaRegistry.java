package unnamed;

/**
 * Holds two shared schema instances: one created reflectively from the full
 * runtime class when it is available (otherwise null), and a plain one.
 */
public final class SchemaRegistry {

  public static final Schema fullSchema = loadSchemaForFullRuntime();

  public static final Schema liteSchema = new Schema();

  /** Gets the shared plain schema. */
  public static Schema getLiteSchema() {
    return liteSchema;
  }

  /** Gets the schema of the full runtime, or null if it is unavailable. */
  public static Schema getFullSchema() {
    return fullSchema;
  }

  /**
   * Any failure to find or construct the class yields null, so callers of getFullSchema must
   * handle null.
   */
  private static Schema loadSchemaForFullRuntime() {
    try {
      // The class is loaded by name, so this compiles and runs without it on the classpath.
      Class<?> clazz = Class.forName("com.google.protobuf.NewInstanceSchemaFull");
      Schema schema = (Schema) clazz.getDeclaredConstructor().newInstance();
      return schema;
    } catch (Exception e) {
      return null;
    }
  }

}
