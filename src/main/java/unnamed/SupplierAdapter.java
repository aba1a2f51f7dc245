package unnamed;

/**
 * A Provider that supplies the value loaded from the wrapped source.
 */
public final class SupplierAdapter implements Provider {
  public final DataSource source;

  /**
   * Creates a new SupplierAdapter instance.
   *
   * @param source the source whose loaded value is supplied
   */
  public SupplierAdapter(DataSource source) {
    this.source = source;
  }

  /**
   * Loads and returns the value from the wrapped source.
   *
   * @return the loaded value
   */
  @Override
  public final Object get() {
    // Loads from the source on every call; nothing is cached here.
    return this.source.load();
  }

}
