/*
 * An immutable value naming an event's backend, with its extras and priority. It is made only
 * through Builder, which sets the name and extras and always gives priority 0. withPriority is the
 * only way to get another priority, and it returns a copy.
 */
package unnamed;

/**
 * Which backend an event goes to, with its extras and priority.
 */
public final class BackendContext {
    public final String backendName;
    public final byte[] extras;
    public final int priority;

    private BackendContext(String backendName, byte[] extras, int priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The copy shares this object's name and extras array, and this object is unchanged.
     */
    public BackendContext withPriority(int priority) {
        return new BackendContext(backendName, extras, priority);
    }

    public static final class Builder {
        private String backendName;
        private byte[] extras;

        public Builder setBackendName(String backendName) {
            this.backendName = backendName;
            return this;
        }

        public Builder setExtras(byte[] extras) {
            this.extras = extras;
            return this;
        }

        public BackendContext build() {
            // The builder cannot set a priority; call withPriority on the result.
            return new BackendContext(backendName, extras, 0);
        }
    }
}
