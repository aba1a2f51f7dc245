/*
 * Value type for a format name: of rejects null, and equality and hashing go by the name alone, so
 * two instances named "json" are equal and hash alike.
 */
package unnamed;

/**
 * Name of a payload format, such as "proto" or "json".
 */
public final class PayloadEncoding {
    public final String name;

    private PayloadEncoding(String name) {
        this.name = name;
    }

    public static PayloadEncoding of(String name) {
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        return new PayloadEncoding(name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PayloadEncoding && name.equals(((PayloadEncoding) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
