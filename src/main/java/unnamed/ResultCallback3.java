/*
 * Callback with one method that receives a ResultData.
 */
package unnamed;

public interface ResultCallback3 {
	void onResult(ResultData result);
}
