/*
 * Present case of Optional: or ignores the default and returns the reference; transform wraps the
 * mapped result in a new present optional.
 */
package unnamed;

public final class PresentOptional extends Optional {
    public final Object reference;

    public PresentOptional(Object reference) {
        this.reference = reference;
    }

    @Override
    public Optional transform(ValueMapper function) {
        return new PresentOptional(function.apply(reference));
    }

    @Override
    public Object or(Object defaultValue) {
        return reference;
    }
}
