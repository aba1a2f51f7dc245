/*
 * Abstract optional value: absent and fromNullable(null) return the shared AbsentOptional
 * instance, and any other value is wrapped in a new PresentOptional.
 */
package unnamed;

import java.io.Serializable;

import javax.annotation.CheckForNull;

public abstract class Optional implements Serializable {
    public static Optional absent() {
        return AbsentOptional.INSTANCE;
    }

    public static Optional fromNullable(@CheckForNull Object obj) {
        return (obj == null) ? AbsentOptional.INSTANCE : new PresentOptional(obj);
    }

    public abstract Optional transform(ValueMapper function);

    public abstract Object or(Object defaultValue);
}
