/*
 * Callback contract with a single method that receives a ResultData.
 */
package unnamed;

public interface ResultListener {

    public void onResult(ResultData result);
}
