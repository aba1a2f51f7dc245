/*
 * Android IInterface with a single onFinished callback method.
 */
package unnamed;

import android.os.IInterface;

public interface ServiceCallback extends IInterface {
    void onFinished();
}
