/*
 * Checks a permission for this app's own process id and uid, returning the framework's granted or
 * denied code.
 */
package unnamed;

import android.content.Context;
import android.os.Process;

public final class PermissionHelper {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
