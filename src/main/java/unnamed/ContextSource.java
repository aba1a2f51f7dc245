/*
 * An interface for any object that can supply an Android Context through getContext().
 */
package unnamed;

import android.content.Context;

public interface ContextSource {
    Context getContext();
}
