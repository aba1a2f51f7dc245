/*
 * Holds one SharedState created at class load; getInstance always returns that object.
 */
package unnamed;

public final class SharedInstance {
    public static final SharedState instance;

    static {
        instance = new SharedState();
    }

    public static SharedState getInstance() {
        return instance;
    }
}
