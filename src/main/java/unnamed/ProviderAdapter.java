package unnamed;

/** An adapter from {@link ValueSource} to {@link ValueProvider}. */
public final class ProviderAdapter implements InstanceProvider {
  public final ValueSource provider;

  public ProviderAdapter(ValueSource provider) {
    this.provider = provider;
  }

  /**
   * Every get() asks the source again; nothing is cached.
   */
  @Override
  public final Object get() {
    return provider.getValue();
  }
}
