/*
 * Holds one DefaultFactory created at class load and returns it on every call.
 */
package unnamed;

public final class DefaultFactoryHolder {
    public static final DefaultFactory instance = new DefaultFactory();

    public static DefaultFactory getInstance() {
        return instance;
    }
}
