/*
 * Static helper that calls reload on the target it is given.
 */
package unnamed;

public abstract class Reloader implements Reloadable {
    public static void reload(Reloader target) {
        target.reload();
    }
}
