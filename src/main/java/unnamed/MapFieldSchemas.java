package unnamed;

/**
 * Used to keep track of all implementations of {@link MapSchema}. Since there is
 * an implementation that is used for full runtime support, and an implementation
 * used for lite runtime support, it is used to access the correct implementation
 * at runtime.
 */
public final class MapFieldSchemas {
  public static final MapSchema FULL_SCHEMA;
  public static final MapSchema LITE_SCHEMA;

  static {
    // FULL_SCHEMA stays null when the full runtime class can't be loaded or built. Any exception
    // is swallowed, so callers must handle null.
    MapSchema schema = null;
    try {
      schema = (MapSchema) Class.forName("com.google.protobuf.MapFieldSchemaFull").getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      // full runtime not available
    }
    FULL_SCHEMA = schema;
    LITE_SCHEMA = new MapSchema();
  }

  /**
   * Used to access the {@link MapSchema} used when using the lite runtime.
   */
  public static MapSchema getLiteSchema() {
    return LITE_SCHEMA;
  }

  /**
   * Used to access the {@link MapSchema} used when using the full runtime.
   */
  public static MapSchema getFullSchema() {
    return FULL_SCHEMA;
  }
}
