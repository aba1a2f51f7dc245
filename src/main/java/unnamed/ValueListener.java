/*
 * Callback contract with a single method that receives any Object value.
 */
package unnamed;

public interface ValueListener {

    public void onValue(Object value);
}
