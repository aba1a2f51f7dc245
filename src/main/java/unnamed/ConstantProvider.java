/*
 * A provider that returns the same component it was built with on every provide() call.
 */
package unnamed;

public final class ConstantProvider implements InstanceFactory {
  public final ProvidedComponent value;

  public ConstantProvider(ProvidedComponent value) {
    this.value = value;
  }

  public final ProvidedComponent getValue() {
    return this.value;
  }

  @Override
  public final Object provide() {
    return this.value;
  }
}
