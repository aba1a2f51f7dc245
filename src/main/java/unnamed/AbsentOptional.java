/*
 * Empty Optional kept as one shared INSTANCE: transform returns itself without calling the mapper,
 * and or returns the default.
 */
package unnamed;

public final class AbsentOptional extends Optional {
    public static final AbsentOptional INSTANCE = new AbsentOptional();

    @Override
    public Optional transform(ValueMapper function) {
        return this;
    }

    @Override
    public Object or(Object defaultValue) {
        return defaultValue;
    }
}
