/*
 * InstanceProvider that returns the same stored ProvidedValue from both get and getValue, never
 * creating a new one.
 */
package unnamed;

public final class ValueProvider implements InstanceProvider {
    public final ProvidedValue value;

    public ValueProvider(ProvidedValue value) {
        this.value = value;
    }

    public final ProvidedValue getValue() {
        return value;
    }

    @Override
    public final Object get() {
        return value;
    }
}
